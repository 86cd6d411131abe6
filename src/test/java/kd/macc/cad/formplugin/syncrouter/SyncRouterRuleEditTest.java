/*
 * Runs the route sync rule edit plugin against two JSON scenarios and checks its filter grid. A
 * new rule gets preset filter columns and a preset condition, and save writes that condition into
 * filter_tag. An existing rule (pk 5) shows its stored processtype condition and saves it back
 * unchanged.
 */
package kd.macc.cad.formplugin.syncrouter;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SyncRouterRuleEditTest {
    /**
     * pk is spliced into the form object just before its closing brace, so it must be empty or
     * start with a comma; steps must be a JSON array of step arrays.
     */
    private static String scenario(String pk, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": {\"pdm_route\": {\"fields\": {\"billno\": \"text\","
                + "\"material.number\": \"text\", \"processtype\": \"combo\", \"ismainprocess\": \"boolean\", \"type.name\": \"text\"}}},"
                + "\"data\": {\"cad_syncrouterrule\": [{\"id\": 5, \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"processtype\\\",\\\"value\\\":[{\\\"value\\\":\\\"A\\\"}]}]}\"}]},"
                + "\"form\": {\"id\": \"cad_syncrouterrule\", \"plugins\": [\"kd.macc.cad.formplugin.syncrouter.SyncRouterRuleEdit\"],"
                + "\"controls\": {\"filtertb\": \"FilterGrid\"}" + pk + "}, \"steps\": " + steps + "}";
    }

    @Test
    void routeFilterConditionIsPresetBoundAndSaved() {
        // With no pk the form is new, so the saved record carries id 900000001, as the expected
        // line shows. Only three of the five pdm_route fields are offered as filter columns.
        expect(scenario("", "[[\"op\", \"save\"]]"), "filtercolumns filtertb [material.number, processtype, ismainprocess]",
                "filtergrid filtertb = {\"filterRow\":[{\"compareType\":\"106\",\"fieldName\":\"material.configproperties\","
                        + "\"logic\":\"0\",\"value\":[{\"value\":\"2\"}]}]}",
                "saved cad_syncrouterrule 900000001 {\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"106\\\",\\\"fieldName\\\":"
                        + "\\\"material.configproperties\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"value\\\":\\\"2\\\"}]}]}\",\"id\":900000001}");
        // Opening record 5 shows its stored condition rather than the preset one, and save keeps
        // id 5.
        expect(scenario(", \"pk\": 5", "[[\"op\", \"save\"]]"), "filtergrid filtertb = {\"filterRow\":[{\"fieldName\":\"processtype\",\"value\":[{\"value\":\"A\"}]}]}",
                "saved cad_syncrouterrule 5 {\"id\":5,\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"processtype\\\",\\\"value\\\":[{\\\"value\\\":\\\"A\\\"}]}]}\"}");
    }
}
