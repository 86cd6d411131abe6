/*
 * Tests the auto-execution rule list's cost type filter: which cost types it offers, which one it
 * defaults to, and what it stores under the page cache key costtype. scenario() takes a params
 * fragment without braces, so "" opens the list with no params.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class AutoExecRuleSettingListPluginTest {
    private static String scenario(String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"cad_costtype": [{"id": 12, "number": "CT02", "name": "Second", "type": "1", "enable": true, "status": "C"},
                {"id": 11, "number": "CT01", "name": "First", "type": "1", "enable": true, "status": "C"},
                {"id": 14, "number": "CT04", "name": "Actual", "type": "0", "enable": true, "status": "C"},
                {"id": 1001, "number": "ACA", "name": "ACA", "type": "1", "enable": true, "status": "C"}]},
             "form": {"id": "cad_autoexecrulesetting", "kind": "list", "app": "sca", "params": {%s},
               "plugins": ["kd.macc.cad.formplugin.bom.AutoExecRuleSettingListPlugin"], "filters": ["costtype.name"]},
             "steps": %s}""".formatted(params, steps);
    }

    @Test
    void costTypeFilterOffersStandardCostTypesAndDefaultsToTheCallersOne() {
        // Only 11 and 12 are offered, ordered by number CT01 then CT02. 14 is type 0 and 1001 is
        // also left out. With costTypeId 12 passed in, 12 becomes the default and the cached
        // value. Without it, the first entry, 11, is the default.
        expect(scenario("\"costTypeId\": 12", "[[\"cache\", \"costtype\"], [\"f7\", \"costtype.name\", \"cad_costtype\"]]"),
                "column costtype.name [11 First, 12 Second] default 12", "cache costtype = 12",
                "f7 costtype.name filter type = '1'");
        expect(scenario("", "[]"), "column costtype.name [11 First, 12 Second] default 11");
    }

    @Test
    void searchRemembersTheCostTypeSchemeFirstThenCustom() {
        // With an empty custom filter, the cache takes the scheme's costtype.name id 12. When the
        // custom costtype.id 11 is present, it wins over the scheme's 12.
        expect(scenario("", """
                [["search", {}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"],
                 ["search", {"costtype.id": ["11"]}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"]]"""),
                "cache costtype = 12", "cache costtype = 11");
    }
}
