/*
 * Replays scenarios against the purchase pricing rule edit plugin and checks the output lines it
 * prints. scenario builds each scenario as JSON: field metadata for cad_purpricingrule, cost type
 * 7 and user 1, the given rule rows, and the form opened with a costtype parameter of 7, followed
 * by the steps to replay.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.absent;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class PurPricingRuleEditTest {
    /**
     * rule is spliced raw into the rule array, so an empty string gives an empty array. steps must
     * already be a JSON array of step arrays.
     */
    private static String scenario(String rule, String steps) {
        return "{\"meta\": {\"cad_purpricingrule\": {\"fields\": {\"costtype\": {\"type\": \"basedata\", \"base\": \"cad_costtype\"},"
                + "\"user\": \"user\", \"level_con\": \"combo\", \"level_order\": \"combo\"}}},"
                + "\"data\": {\"cad_costtype\": [{\"id\": 7, \"number\": \"CT7\"}], \"bos_user\": [{\"id\": 1}],"
                + "\"cad_purpricingrule\": [" + rule + "]},"
                + "\"form\": {\"id\": \"cad_purpricingrule\", \"plugins\": [\"kd.macc.cad.formplugin.price.PurPricingRuleEdit\"],"
                + "\"params\": {\"costtype\": 7}, \"refs\": {\"costtype\": \"cad_costtype\", \"user\": \"bos_user\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void showsTheUsersRule() {
        expect(scenario("{\"id\": 50, \"costtype\": {\"id\": 7}, \"user\": {\"id\": 1}, \"level_con\": \"1\", \"level_order\": \"2\"}", "[[\"print\"]]"),
                "data {\"costtype\":7,\"user\":1,\"level_con\":\"1\",\"level_order\":\"2\"}");
    }

    @Test
    void saveStoresTheRuleUnlessBothLevelsAreEqualOrEmpty() {
        String rule = "{\"id\": 50, \"costtype\": {\"id\": 7}, \"user\": {\"id\": 1}, \"level_con\": \"1\", \"level_order\": \"2\"}";
        // Setting level_order to "1", the same as level_con, makes the first save show the refusal
        // tip. Changing it to "3" lets the second save store record 50, return "success" and close
        // the form.
        expect(scenario(rule, "[[\"set\", \"level_order\", \"1\"], [\"op\", \"saveorupdate\"], [\"set\", \"level_order\", \"3\"], [\"op\", \"saveorupdate\"]]"),
                "tip: 保存失败，不能设置同级别的优先级。",
                "saved cad_purpricingrule 50 {\"id\":50,\"costtype\":7,\"user\":1,\"level_con\":\"1\",\"level_order\":\"3\"}",
                "return \"success\"", "closed");
        // With no stored rule the save op is still reported, but the form must not close, which
        // absent checks on the returned lines.
        List<String> lines = expect(scenario("", "[[\"op\", \"saveorupdate\"]]"), "op saveorupdate");
        absent(lines, "closed");
    }
}
