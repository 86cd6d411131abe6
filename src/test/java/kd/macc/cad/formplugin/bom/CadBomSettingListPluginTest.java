/*
 * Tests the cost BOM setting list's buttons: sync cost type, quick update, refresh BOM, batch
 * change of calculation property and the auto-execution rule list, plus how the columns are laid
 * out. The fixture has accounting org 100 with production org 300 and two cost types: 11 (type 1,
 * enabled for org 100) and 12 (type 0). It also has two materials, four settings under 11, one
 * purchase price for material 701 and a production BOM for 702. The context argument is appended
 * inside the context object, so it must be empty or begin with a comma.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import host.Scenario;

import org.junit.jupiter.api.Test;

class CadBomSettingListPluginTest {
    /**
     * context is either empty or a fragment such as ", \"deniedPerms\": [...]".
     */
    private static String scenario(String context, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 300]%s},
             "data": {
              "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 300, "functions": ["04"]}],
              "bos_orgrelation": [{"fromorg": 100, "fromfunction": "10", "toorg": 300, "tofunction": "04"}],
              "cad_costtype": [{"id": 11, "name": "Standard", "type": "1", "enable": true, "status": "C"},
                {"id": 12, "name": "Actual", "type": "0", "enable": true, "status": "C"}],
              "cal_bd_costtypeorg": [{"costtype": {"id": 11}, "calorg": {"id": 100}, "bizstatus": "1"}],
              "bd_material": [{"id": 701, "number": "M1", "enableproduct": true, "materialattr": "10030"},
                {"id": 702, "number": "M2", "enablepur": true, "materialattr": "10040"}],
              "cad_bomsetting": [{"id": 801, "number": "BS1", "costtype": {"id": 11}, "material": {"id": 701}, "status": "C", "enable": true, "isdowncalc": false},
                {"id": 802, "number": "BS2", "costtype": {"id": 11}, "material": {"id": 702}, "status": "A", "enable": true},
                {"id": 803, "number": "BS3", "costtype": {"id": 11}, "material": {"id": 702}, "status": "C", "enable": true, "isdowncalc": false},
                {"id": 804, "number": "BS4", "costtype": {"id": 11}, "material": {"id": 701}, "status": "C", "enable": true, "tracknumber": {"id": 91}}],
              "cad_purprices": [{"id": 1, "costtype": {"id": 11}, "material": {"id": 701}, "billstatus": "C"}],
              "cad_costbom": [{"id": 902, "number": "B02", "material": {"id": 702}, "createorg": {"id": 300}, "status": "C", "enable": true, "keycol": "k2"}]},
             "form": {"id": "cad_bomsetting", "kind": "list", "app": "sca", "controls": {"billlistap": "BillList"},
               "plugins": ["kd.macc.cad.formplugin.bom.CadBomSettingListPlugin"], "filters": ["costtype.name"],
               "columns": ["costtype.name", "number", "material.number", "material.name", "bizctrl"]},
             "steps": %s}""".formatted(context, steps);
    }

    @Test
    void syncOpensTheDialogForTheSelectedRows() {
        // The dialog receives the entity name and the selected ids under the key costtype.
        expect(scenario("", "[[\"select\", [801]], [\"click\", \"syncosttype\"]]"),
                "open cad_synccosttype {\"entityname\":\"cad_bomsetting\",\"costtype\":[801]}");
    }

    @Test
    void quickUpdateTakesAuditedPricedSettingsAllWithOrWithoutTrackNumbers() {
        // With nothing selected a tip is shown. 802 has status A. 803 has no purchase price. 804
        // has a track number and 801 does not. 801 alone opens the quick update with cost type 11.
        // Under cost type 12 (type 0) it is refused.
        expect(scenario("", """
                [["click", "quickupdate"], ["select", [801, 802]], ["click", "quickupdate"], ["select", [803]], ["click", "quickupdate"],
                 ["select", [801, 804]], ["click", "quickupdate"], ["select", [801]], ["click", "quickupdate"],
                 ["search", {"costtype.id": ["12"]}], ["click", "quickupdate"]]"""),
                "tip: 请选择要同步成本类型的数据。", "tip: 快速更新失败，存在未审核或禁用的成本BOM设置。",
                "tip: 成本BOM设置单据“BS3”没有外购价，不允许更新。", "tip: 不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行快速更新。",
                "open cad_quickapplyupdate {\"costtype\":\"11\",\"sourcePage\":\"bomSetting\",\"ids\":[801]}",
                "tip: 该成本类型为核算成本，不能进行快速更新。");
    }

    @Test
    void refreshPointsTheMaterialsSettingAtItsCostBom() {
        // The dialog opens for the list's cost type 11. Returning material M2 with calorg 100
        // saves setting 802 with BOM 902, which comes from production org 300 under 100, along
        // with its keycol, calculation property B and isdowncalc false. Under cost type 12 an
        // error is shown instead.
        expect(scenario("", """
                [["click", "refreshbom"],
                 ["returnmap", "refreshBomSetting", {"material_tag": "M2", "calorgId": 100, "refreshNewMat": false, "refreshMatAttr": true}],
                 ["search", {"costtype.id": ["12"]}], ["click", "refreshbom"]]"""),
                "open cad_refreshbomsetting {\"costTypeId\":11,\"entity\":\"cad_bomsetting\"} caption 刷新BOM设置",
                "saved cad_bomsetting 802 {\"id\":802,\"number\":\"BS2\",\"costtype\":11,\"material\":702,\"status\":\"A\",\"enable\":true,"
                        + "\"bom\":902,\"keycol\":\"k2\",\"matcalcprop\":\"B\",\"isdowncalc\":false}",
                "success: 成本BOM刷新成功。", "error: 刷新BOM失败，属性为非模拟类型的成本类型不允许操作刷新BOM。");
        // With refreshNewMat true and no material tag, the refresh still reports success.
        expect(scenario("", "[[\"returnmap\", \"refreshBomSetting\", {\"calorgId\": 100, \"refreshNewMat\": true}]]"), "success: 成本BOM刷新成功。");
    }

    @Test
    void batchChangeSetsTheCalculationPropertyOfTheSelectedSettings() {
        // The returned matprop B is written into the selected setting 801, followed by a success
        // message.
        expect(scenario("", "[[\"select\", [801]], [\"click\", \"batchupdate\"], [\"returnmap\", \"updateMatProp\", {\"matprop\": \"B\"}]]"),
                "open cad_matpropmodify {}",
                "saved cad_bomsetting 801 {\"id\":801,\"number\":\"BS1\",\"costtype\":11,\"material\":701,\"status\":\"C\",\"enable\":true,"
                        + "\"isdowncalc\":false,\"matcalcprop\":\"B\"}",
                "success: 批量修改物料卷算属性成功。");
    }

    @Test
    void autoExecRulesOpenForStandardCostTypesWhenPermitted() {
        // The second run denies the permission item named in deniedPerms. Its output must not
        // contain the line that opens the rule list.
        expect(scenario("", "[[\"click\", \"autoexecrule\"]]"), "open null {\"costTypeId\":11} list cad_autoexecrulesetting");
        Scenario.absent(Scenario.run(scenario(", \"deniedPerms\": [\"4730fc9f000031ae\"]", "[[\"click\", \"autoexecrule\"]]")),
                "open null {\"costTypeId\":11} list cad_autoexecrulesetting");
    }

    @Test
    void listFixesKeyColumnsAndHandsOverOnlyKeysOnSelectAll() {
        // bizctrl is filled per row: row 0 shows the production label and row 1 the purchase
        // label, matching the production and purchase flags of materials 701 and 702.
        expect(scenario("", "[]"), "fixed costtype.name = true", "fixed material.name = true", "select all gives only keys: true",
                "cell bizctrl[0] = 生产", "cell bizctrl[1] = 采购");
    }
}
