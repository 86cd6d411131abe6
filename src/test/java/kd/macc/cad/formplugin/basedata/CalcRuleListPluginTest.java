/*
 * Shows that the rule list filters out a fixed id set in every app, and a second set in aca only.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcRuleListPluginTest {
    private static String scenario(String app) {
        return """
            {"data": {"cad_calcrule": [{"id": 2001}, {"id": 2002}, {"id": 2205}]},
             "form": {"id": "cad_calcrule", "kind": "list", "app": "%s",
               "plugins": ["kd.macc.cad.formplugin.basedata.CalcRuleListPlugin"]}}""".formatted(app);
    }

    @Test
    void unusedRulesAndInAcaStandardCostRulesAreHidden() {
        expect(scenario("sca"), "filter id not in (2203,2205,2204,2305,2304)", "rows 2");
        // With rows 2001, 2002 and 2205, sca hides 2205 and keeps 2, while aca also hides 2002 and
        // keeps only 2001.
        expect(scenario("aca"), "filter id not in (2002,2102,2202,2302); id not in (2203,2205,2204,2305,2304)",
                "rows 1", "row {\"id\":2001}");
    }
}
