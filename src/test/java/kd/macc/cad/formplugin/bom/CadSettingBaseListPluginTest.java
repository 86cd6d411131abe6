/*
 * Checks, through the cost route setting list, the jobs of the shared list base. These include
 * which cost types the filter offers and its default, how a search picks the remembered cost type,
 * how records are filtered under app aca, how new and opened bills get their cost type, and how
 * non-standard cost types are blocked from manual edits. scenario varies only the app, the cost
 * type data and the steps, over two settings under cost types 11 and 12.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

/** The base class's jobs, through the cost route setting list that extends it. */
class CadSettingBaseListPluginTest {
    /**
     * Four cost types shared with the rule list tests: two standard ones (type "1", for apps sca
     * and aca) and two non-standard ones.
     */
    static final String COST_TYPES = """
        "cad_costtype": [{"id": 12, "number": "CT02", "name": "Actual", "type": "0", "enable": true, "status": "C"},
          {"id": 11, "number": "CT01", "name": "Standard", "type": "1", "appnum": "sca", "enable": true, "status": "C"},
          {"id": 1001, "number": "ACA", "name": "ACA", "type": "0", "enable": true, "status": "C"},
          {"id": 13, "number": "CT03", "name": "Aca only", "type": "1", "appnum": "aca", "enable": true, "status": "C"}]""";

    /**
     * The placeholders are filled in the order they appear: cost type data, then app id, then
     * steps.
     */
    static String scenario(String app, String costTypes, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {%s,
              "bd_material": [{"id": 701, "enableproduct": true}, {"id": 702, "enableproduct": true, "enablepur": true}],
              "cad_routersetting": [{"id": 501, "costtype": {"id": 11}, "materialentry": [{"material": {"id": 701}}]},
                {"id": 502, "costtype": {"id": 12}, "materialentry": [{"material": {"id": 702}}]}]},
             "form": {"id": "cad_routersetting", "kind": "list", "app": "%s", "caption": "Cost routes",
               "plugins": ["kd.macc.cad.formplugin.bom.CadRouterSettingListPlugin"], "controls": {"billlistap": "BillList"},
               "filters": ["costtype.name"], "columns": ["costtype.name", "number", "bizctrl"]},
             "steps": %s}""".formatted(costTypes, app, steps);
    }

    /**
     * The column lists 11 before 12 even though 12 comes first in the data, and 11 is the default
     * kept in the cache. With no cost types at all, a tip appears.
     */
    @Test
    void costTypeFilterOffersTheAppsCostTypesStandardFirst() {
        expect(scenario("sca", COST_TYPES, "[[\"cache\", \"costtype\"], [\"f7\", \"costtype.name\", \"cad_costtype\"]]"),
                "column costtype.name [11 Standard, 12 Actual] default 11", "cache costtype = 11",
                "f7 costtype.name filter useorg = 100 OR useorg is null; appnum = 'sca' OR appnum is null");
        expect(scenario("sca", "\"cad_costtype\": []", "[]"), "tip: 当前用户没有可使用的成本类型。");
    }

    /**
     * In the first search the typed list is empty, so the scheme's 12 is remembered. In the
     * second, the typed 11 wins over the scheme's 12.
     */
    @Test
    void searchRemembersTheCostTypeSchemeFirstThenCustom() {
        expect(scenario("sca", COST_TYPES, """
                [["search", {"costtype.id": []}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"],
                 ["search", {"costtype.id": ["11"]}, null, [{"FieldName": ["costtype.name"], "Id": ["12"]}]], ["cache", "costtype"]]"""),
                "cache costtype = 12", "cache costtype = 11");
    }

    /**
     * Under app aca, the list is narrowed to standard cost type 13, and quick update is hidden.
     */
    @Test
    void acaListsOnlyStandardCostTypesRecords() {
        expect(scenario("aca", COST_TYPES, "[]"), "filter costtype.id = '13'; costtype.type = '1'", "visible quickupdate = false");
    }

    /**
     * Opening 502 passes its cost type as the string "12" and opens in view mode. Opening a new
     * bill passes the default 11. With no cost types, the open is cancelled.
     */
    @Test
    void openedSettingGetsItsCostTypeAndActualOnesAreReadOnly() {
        expect(scenario("sca", COST_TYPES, "[[\"open\", 502], [\"open\", null]]"),
                "open cad_routersetting {\"costtype\":\"12\"}", "  pk 502 VIEW", "open cad_routersetting {\"costtype\":\"11\"}");
        expect(scenario("sca", "\"cad_costtype\": []", "[[\"open\", null]]"), "cancelled open cad_routersetting");
    }

    @Test
    void controlColumnShowsWhatTheMaterialIsFor() {
        expect(scenario("sca", COST_TYPES, "[]"), "cell bizctrl[0] = 生产");
    }

    /**
     * The tip ends with the form caption "Cost routes", and both the new action and the audit
     * action are cancelled.
     */
    @Test
    void manualEditsOfActualCostTypesAreBlocked() {
        expect(scenario("sca", COST_TYPES, "[[\"search\", {\"costtype.id\": [\"12\"]}], [\"click\", \"tblnew\"], [\"click\", \"tblaudit\"]]"),
                "tip: 核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新Cost routes。", "cancelled tblnew", "cancelled tblaudit");
    }
}
