/*
 * Checks the rule plan list: its cost type filter offers only standard cost types, and a search
 * caches the chosen type for the edit form.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcRulePlanListPluginTest {
    private static String scenario(String steps) {
        return """
            {"data": {"cad_costtype": [{"id": 11, "number": "B", "name": "Std B", "type": "1"},
                 {"id": 12, "number": "A", "name": "Std A", "type": "1"}, {"id": 13, "number": "C", "name": "Act", "type": "0"}]},
             "form": {"id": "cad_calcruleplan", "kind": "list", "app": "sca", "filters": ["costtype.id"],
               "plugins": ["kd.macc.cad.formplugin.basedata.CalcRulePlanListPlugin"]},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void costTypeFilterOffersStandardCostTypes() {
        // Only type 1 cost types appear, ordered by number, so 12 (A) comes before 11 (B). The
        // picker uses the same type filter.
        expect(scenario("[[\"f7\", \"costtype.id\", \"cad_costtype\"]]"),
                "column costtype.id [12 Std A, 11 Std B] default null", "f7 costtype.id filter type = '1'", "f7 rows [11, 12]");
    }

    @Test
    void searchRemembersTheCostTypeForTheEditForm() {
        // The cache is null before any search and holds 11 after the search on cost type 11.
        expect(scenario("[[\"cache\", \"costtype\"], [\"search\", {\"costtype.id\": [\"11\"]}], [\"cache\", \"costtype\"],"
                + " [\"search\", {}], [\"cache\", \"costtype\"]]"), "cache costtype = null", "cache costtype = 11");
    }
}
