/*
 * Runs scenarios against the route rule list: which cost types the filter and its picker offer,
 * which cost type a search remembers, and the order of rows. The four-argument scenario fills the
 * entity, the plugin and the cost types. Two records, ids 2 and 1, are placed in that order so the
 * sort shows.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class RouteRuleSettingListTest {
    /**
     * The entity name is used twice, as the data key and as the form id. That is why it is passed
     * twice to formatted.
     */
    static String scenario(String entity, String plugin, String costTypes, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {%s, "%s": [{"id": 2, "number": "B", "costtype": {"id": 11}}, {"id": 1, "number": "A", "costtype": {"id": 11}}]},
             "form": {"id": "%s", "kind": "list", "app": "sca", "plugins": ["kd.macc.cad.formplugin.bom.%s"], "filters": ["costtype.name"]},
             "steps": %s}""".formatted(costTypes, entity, entity, plugin, steps);
    }

    private static String scenario(String costTypes, String steps) {
        return scenario("cad_routerulesetting", "RouteRuleSettingList", costTypes, steps);
    }

    /**
     * Unlike the setting list's picker, this picker filters by type '1' rather than by app. It
     * therefore also returns cost type 13, which belongs to app aca.
     */
    @Test
    void costTypeFilterOffersTheAppsCostTypesAndLooksUpStandardOnes() {
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, "[[\"cache\", \"costtype\"], [\"f7\", \"costtype.name\", \"cad_costtype\"]]"),
                "column costtype.name [11 Standard, 12 Actual] default 11", "cache costtype = 11",
                "f7 costtype.name filter useorg = 100 OR useorg is null; type = '1'", "f7 rows [11, 13]");
        expect(scenario("\"cad_costtype\": []", "[]"), "tip: 当前用户没有可使用的成本类型。");
    }

    @Test
    void searchRemembersTheCostTypeSchemeFirstThenCustom() {
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, """
                [["search", {"costtype.id": []}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"],
                 ["search", {"costtype.id": ["11"]}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"]]"""),
                "cache costtype = 12", "cache costtype = 11");
    }

    /**
     * Sorting by cost type number and then rule number puts id 1 (number A) first, even though id
     * 2 comes first in the data.
     */
    @Test
    void rulesAreOrderedByCostTypeThenNumber() {
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, "[]"), "order costtype.number asc,number asc", "row {\"id\":1}");
    }
}
