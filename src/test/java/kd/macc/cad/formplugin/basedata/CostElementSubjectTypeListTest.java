/*
 * Runs the CostElementSubjectTypeList list plugin through host.Scenario against three cost types,
 * two of type "1" and one of type "0". It checks the cost type filter column, the lookup behind
 * it, and the cost type that a search leaves in the page cache.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostElementSubjectTypeListTest {
    /**
     * Shared fixture, also reused by MatCalcDimenSettingListPluginTest. The plugin argument is a
     * bare class name appended to the basedata package, and steps is a JSON array of step arrays.
     */
    static String scenario(String plugin, String steps) {
        return """
            {"data": {"cad_costtype": [{"id": 11, "number": "CT02", "name": "Std B", "type": "1"},
               {"id": 12, "number": "CT01", "name": "Std A", "type": "1"}, {"id": 13, "number": "CT03", "name": "Actual", "type": "0"}]},
             "form": {"id": "list", "kind": "list", "app": "cad", "plugins": ["kd.macc.cad.formplugin.basedata.%s"],
               "filters": ["costtype.id"]},
             "steps": %s}""".formatted(plugin, steps);
    }

    @Test
    void costTypeFilterOffersStandardCostTypesByNumber() {
        // Only ids 12 and 11 reach the column, in number order (CT01 before CT02), so the type "0"
        // row 13 is left out. The lookup filters on type '1'.
        expect(scenario("CostElementSubjectTypeList", "[[\"f7\", \"costtype.id\", \"cad_costtype\"]]"),
                "column costtype.id [12 Std A, 11 Std B] default null", "f7 costtype.id filter type = '1'", "f7 rows [11, 12]");
    }

    @Test
    void searchRemembersTheCostType() {
        expect(scenario("CostElementSubjectTypeList", "[[\"search\", {\"costtype.id\": [\"11\"]}], [\"cache\", \"costtype\"]]"),
                "cache costtype = 11");
    }
}
