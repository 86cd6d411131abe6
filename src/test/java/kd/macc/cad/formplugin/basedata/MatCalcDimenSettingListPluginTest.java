/*
 * Runs the shared list fixture from CostElementSubjectTypeListTest against
 * MatCalcDimenSettingListPlugin and expects the same filter column, lookup and cache results.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.basedata.CostElementSubjectTypeListTest.scenario;

import org.junit.jupiter.api.Test;

class MatCalcDimenSettingListPluginTest {
    @Test
    void costTypeFilterOffersStandardCostTypesByNumber() {
        expect(scenario("MatCalcDimenSettingListPlugin", "[[\"f7\", \"costtype.id\", \"cad_costtype\"]]"),
                "column costtype.id [12 Std A, 11 Std B] default null", "f7 costtype.id filter type = '1'", "f7 rows [11, 12]");
    }

    @Test
    void searchRemembersTheCostType() {
        // Searching with 12 rather than 11 shows that the cache takes the searched id.
        expect(scenario("MatCalcDimenSettingListPlugin", "[[\"search\", {\"costtype.id\": [\"12\"]}], [\"cache\", \"costtype\"]]"),
                "cache costtype = 12");
    }
}
