/*
 * Checks the set-effect-date form. It moves a price record's effect date and shifts the expiry of
 * the earlier record for the same cost type and material, so the two stay back to back.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SetEffectDateEditPluginTest {
    /**
     * Records 1 and 2 form one series for material 31, running January to March and March to June;
     * record 3 stands alone for material 32.
     */
    private static String scenario(String ids, String date) {
        return "{\"data\": {\"cad_purprices\": ["
                + "{\"id\": 1, \"costtype\": {\"id\": 7}, \"material\": {\"id\": 31}, \"effectdate\": \"2026-01-01\", \"expdate\": \"2026-03-01\"},"
                + "{\"id\": 2, \"costtype\": {\"id\": 7}, \"material\": {\"id\": 31}, \"effectdate\": \"2026-03-01\", \"expdate\": \"2026-06-01\"},"
                + "{\"id\": 3, \"costtype\": {\"id\": 7}, \"material\": {\"id\": 32}, \"effectdate\": \"2026-01-01\", \"expdate\": \"2999-12-31\"}]},"
                + "\"form\": {\"id\": \"cad_seteffectdate\", \"kind\": \"form\", \"plugins\": [\"kd.macc.cad.formplugin.price.SetEffectDateEditPlugin\"],"
                + "\"rawParams\": {\"costtype\": \"7\", \"entityNum\": \"cad_purprices\", \"ids\": " + ids + "}, \"controls\": {\"btnok\": \"Button\"},"
                + "\"values\": {\"effectdate\": " + date + "}}, \"steps\": [[\"button\", \"btnok\"]]}";
    }

    @Test
    void newDateMovesThePreviousRecordsExpiry() {
        // Moving record 2 to 2026-02-15 also ends record 1 on that date.
        expect(scenario("[2, 3]", "\"2026-02-15\""),
                "saved cad_purprices 2 {\"id\":2,\"costtype\":7,\"material\":31,\"effectdate\":\"2026-02-15 00:00:00\",\"expdate\":\"2026-06-01\"}",
                "saved cad_purprices 1 {\"id\":1,\"costtype\":7,\"material\":31,\"effectdate\":\"2026-01-01\",\"expdate\":\"2026-02-15 00:00:00\"}",
                "closed");
    }

    @Test
    void datesMustStayWithinTheSeries() {
        expect(scenario("[2]", "null"), "tip: 生效日期不能为空。");
        expect(scenario("[1, 2]", "\"2026-02-15\""), "tip: 相同维度的数据不允许同时修改生效时间，请重新选择。");
        expect(scenario("[2]", "\"2026-07-01\""), "tip: 生效日期不能大于当前所选单据的取价失效日期。");
        expect(scenario("[2]", "\"2025-12-01\""), "tip: 生效日期不能小于当前单据前一张单的取价生效日期。");
    }
}
