/*
 * Tests the BOM rule list through RouteRuleSettingListTest.scenario, passing this form id and
 * plugin class name. costTypes is a JSON data fragment for cad_costtype. It is either the shared
 * CadSettingBaseListPluginTest.COST_TYPES or an empty list.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class BomRuleSettingListTest {
    private static String scenario(String costTypes, String steps) {
        return RouteRuleSettingListTest.scenario("cad_bomrulesetting", "BomRuleSettingList", costTypes, steps);
    }

    @Test
    void costTypeFilterOffersTheAppsCostTypesAndLooksUpStandardOnes() {
        // The filter defaults to and caches 11. Its picker keeps cost types whose useorg is the
        // user's org 100 or empty and whose type is '1', which gives 11 and 13. With no cost types
        // at all, a tip is shown.
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, "[[\"cache\", \"costtype\"], [\"f7\", \"costtype.name\", \"cad_costtype\"]]"),
                "column costtype.name [11 Standard, 12 Actual] default 11", "cache costtype = 11",
                "f7 costtype.name filter useorg = 100 OR useorg is null; type = '1'", "f7 rows [11, 13]");
        expect(scenario("\"cad_costtype\": []", "[]"), "tip: 当前用户没有可使用的成本类型。");
    }

    @Test
    void searchRemembersTheCostTypeSchemeFirstThenCustom() {
        // An empty custom costtype.id list does not count, so the scheme's 12 is cached. A
        // non-empty list with 11 overrides the scheme.
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, """
                [["search", {"costtype.id": []}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"],
                 ["search", {"costtype.id": ["11"]}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"]]"""),
                "cache costtype = 12", "cache costtype = 11");
    }

    @Test
    void rulesAreOrderedByCostTypeThenNumber() {
        // Rules are ordered by cost type number and then by their own number.
        expect(scenario(CadSettingBaseListPluginTest.COST_TYPES, "[]"), "order costtype.number asc,number asc", "row {\"id\":1}");
    }
}
