/*
 * Checks the cad_settleitem edit form: the defaults it fills for a new item, a layout tweak, the
 * parameter and precondition pages, and the check that a parameter page exists.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SettleItemEditPluginTest {
    /**
     * The form starts with number ACA_ITEM_001, page aca_calcparam and a stored default parameter.
     * pk, when given, opens stored item 5 instead of a new one, and the forms list names the pages
     * that exist.
     */
    private static String scenario(String pk, String steps) {
        return "{\"forms\": [\"aca_calcparam\", \"cad_settleoperation\"], \"data\": {\"cad_settleitem\": [{\"id\": 5, \"mannulconfirm\": true}]},"
                + "\"form\": {\"id\": \"cad_settleitem\", \"app\": \"aca\", \"plugins\": [\"kd.macc.cad.formplugin.settle.SettleItemEditPlugin\"],"
                + "\"controls\": {\"calcparam\": \"Button\", \"precondition\": \"Button\"}, \"values\": {\"mannulconfirm\": false,"
                + "\"number\": \"ACA_ITEM_001\", \"parampage\": \"aca_calcparam\", \"defaultparam_tag\": \"{\\\"calcsize\\\":5}\"}" + pk + "},"
                + "\"steps\": " + steps + "}";
    }

    @Test
    void newItemAndLayout() {
        // Choosing method oper switches the page to cad_settleoperation, and the app fills appnum.
        // A default parameter without calcparainfo shows the fixed "set" text, and an existing
        // item has its manual-confirm flag locked.
        expect(scenario("", "[[\"set\", \"method\", \"oper\"], [\"print\"]]"), "meta calcparam {\"item\":{\"showClearButton\":false}}",
                "data {\"mannulconfirm\":false,\"number\":\"ACA_ITEM_001\",\"parampage\":\"cad_settleoperation\",\"defaultparam_tag\":"
                        + "\"{\\\"calcsize\\\":5}\",\"appnum\":\"aca\",\"calcparam\":\"已设置\",\"method\":\"oper\"}");
        expect(scenario(", \"pk\": 5", "[]"), "enable mannulconfirm = false");
    }

    @Test
    void parameterPageFillsTheSummary() {
        // The page returns calcparainfo L1, which becomes the summary, and the precondition page
        // fills its own summary. A page name missing from the forms list raises an error.
        expect(scenario("", "[[\"button\", \"calcparam\"], [\"close\", \"calcparam\", \"{\\\"calcparainfo\\\":\\\"L1\\\"}\"],"
                        + "[\"set\", \"method\", \"oper\"], [\"button\", \"precondition\"], [\"close\", \"precondition\", \"{}\"],"
                        + "[\"set\", \"parampage\", \"none\"], [\"button\", \"calcparam\"], [\"print\"]]"),
                "open aca_calcparam {\"defaultparam\":\"{\\\"calcsize\\\":5}\",\"settleitemnumber\":\"ACA_ITEM_001\"}",
                "error: 此参数页面不存在。", "data {\"mannulconfirm\":false,\"number\":\"ACA_ITEM_001\",\"parampage\":\"none\","
                        + "\"defaultparam_tag\":\"{}\",\"appnum\":\"aca\",\"calcparam\":\"L1\",\"method\":\"oper\",\"precondition\":\"已设置\"}");
    }
}
