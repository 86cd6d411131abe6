/*
 * Checks the booking-date dialog: the caller's begin date, given as a date string or as millis, is
 * the earliest date confirm accepts. On success, confirm returns the chosen date and closes the
 * dialog.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class PlanOutBizDateModifyPluginTest {
    /**
     * beginDate is inserted as raw JSON, so a string must arrive quoted and millis as a bare
     * number.
     */
    private static String scenario(String beginDate, String steps) {
        return "{\"meta\": {\"cad_bizdatemodify\": {\"fields\": {\"bizdate\": \"date\"}}},"
                + "\"form\": {\"id\": \"cad_bizdatemodify\", \"kind\": \"form\", \"params\": {\"beginDate\": " + beginDate + "},"
                + "\"plugins\": [\"kd.macc.cad.formplugin.yieldcollection.PlanOutBizDateModifyPlugin\"]}, \"steps\": " + steps + "}";
    }

    @Test
    void confirmReturnsADateFromTheBeginDateOn() {
        expect(scenario("\"2026-03-01\"", "[[\"set\", \"bizdate\", \"2026-02-28\"], [\"op\", \"confirm\"], [\"set\", \"bizdate\", \"2026-03-01 10:00:00\"], [\"op\", \"confirm\"]]"),
                "error: 记账日期只能修改为核算组织已启用的账簿当前期间开始日期及以后日期。", "cancelled confirm", "return \"2026-03-01 10:00:00\"", "closed");
        // An unparsable begin date reports a conversion error, and cancel still runs.
        expect(scenario("\"March\"", "[[\"op\", \"cancel\"]]"), "error: 日期转换格式失败。", "op cancel");
    }

    @Test
    void theCallersDateComesAsMillis() {
        // June 20 is refused and July 22 is accepted, so the begin date falls between them.
        expect(scenario("1782864000000", "[[\"set\", \"bizdate\", \"2026-06-20\"], [\"op\", \"confirm\"], [\"set\", \"bizdate\", \"2026-07-22\"], [\"op\", \"confirm\"]]"),
                "error: 记账日期只能修改为核算组织已启用的账簿当前期间开始日期及以后日期。", "return \"2026-07-22 00:00:00\"", "closed");
    }
}
