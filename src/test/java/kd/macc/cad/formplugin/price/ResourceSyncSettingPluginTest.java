/*
 * Checks the cost type sync setting form: which target cost types its lookup offers, and what
 * confirm hands back.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ResourceSyncSettingPluginTest {
    /**
     * Cost type 7 is the source. Type 8 matches its currency and has type 0, while 9 differs in
     * currency, 10 belongs to app aca and 11 has type 1, so every other candidate breaks one rule.
     */
    private static String scenario(String targets, String steps) {
        return "{\"data\": {\"cad_costtype\": [{\"id\": 7, \"type\": \"1\", \"currency\": {\"id\": 1}},"
                + "{\"id\": 8, \"type\": \"0\", \"currency\": {\"id\": 1}}, {\"id\": 9, \"type\": \"0\", \"currency\": {\"id\": 2}},"
                + "{\"id\": 10, \"type\": \"0\", \"currency\": {\"id\": 1}, \"appnum\": \"aca\"}, {\"id\": 11, \"type\": \"1\", \"currency\": {\"id\": 1}}]},"
                + "\"form\": {\"id\": \"cad_resourcesync\", \"kind\": \"form\", \"plugins\": [\"kd.macc.cad.formplugin.price.ResourceSyncSettingPlugin\"],"
                + "\"params\": {\"costtype\": \"7\"}, \"refs\": {\"srccosttype\": \"cad_costtype\", \"targetcosttype\": \"cad_costtype\"},"
                + "\"controls\": {\"targetcosttype\": \"MulBasedataEdit\"}, \"values\": " + targets + "}, \"steps\": " + steps + "}";
    }

    @Test
    void targetsShareTheCurrencyAndAreActualScaCostTypes() {
        expect(scenario("{}", "[[\"f7\", \"targetcosttype\", \"cad_costtype\"]]"), "f7 rows [8]");
    }

    @Test
    void confirmReturnsTheTargetsAndNeedsOne() {
        // Confirm reads the ids of the multi-select rows, here 8, returns them and closes; with no
        // target it reports an error and stays open.
        expect(scenario("{\"targetcosttype\": [{\"id\": 1, \"seq\": 1, \"fbasedataid_id\": 8, \"fbasedataid\": {\"id\": 8}}]}", "[[\"op\", \"confirm\"]]"),
                "return [8]", "closed");
        expect(scenario("{}", "[[\"op\", \"confirm\"]]"), "error: 目标成本类型不能为空。");
    }
}
