/*
 * Runs scenarios against the cost route setting list: syncing to other cost types, refreshing
 * routes for listed materials, opening auto-execution rules, and fixing key columns. Org 100 is
 * linked to org 300, which created the routers. Audited routers 601 and 602 belong to materials
 * 701 and 702, and router 603 is unaudited. One setting, 501, exists under cost type 11 for
 * material 701. Tests replay clicks, searches and dialog returns in order and compare the printed
 * lines.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.absent;
import static host.Scenario.run;
import static host.Scenario.expect;
import static host.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CadRouterSettingListPluginTest {
    /**
     * The context fragment is appended after the org id, for example denied permissions. The extra
     * fragment is appended to the data object, so a repeated key there replaces the earlier data.
     */
    private static String scenario(String context, String extra, String steps) {
        return """
            {"context": {"user": 1, "org": 100%s},
             "data": {
              "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 300, "functions": ["04"]}],
              "bos_orgrelation": [{"fromorg": 100, "fromfunction": "10", "toorg": 300, "tofunction": "04"}],
              "cad_costtype": [{"id": 11, "name": "Standard", "type": "1", "enable": true, "status": "C"},
                {"id": 12, "name": "Actual", "type": "0", "enable": true, "status": "C"}],
              "bd_material": [{"id": 701, "number": "M1", "enableproduct": true}, {"id": 702, "number": "M2"}],
              "cad_router": [{"id": 601, "number": "R01", "material": {"id": 701}, "createorg": {"id": 300}, "status": "C", "enable": true, "processtype": "A"},
                {"id": 602, "number": "R02", "material": {"id": 702}, "createorg": {"id": 300}, "status": "C", "enable": true, "processtype": "B"},
                {"id": 603, "number": "R00", "material": {"id": 702}, "createorg": {"id": 300}, "status": "A", "enable": true}],
              "cad_routersetting": [{"id": 501, "number": "RS01", "costtype": {"id": 11}, "materialentry": [{"material": {"id": 701}}]}]%s},
             "form": {"id": "cad_routersetting", "kind": "list", "app": "sca", "controls": {"billlistap": "BillList"},
               "plugins": ["kd.macc.cad.formplugin.bom.CadRouterSettingListPlugin"], "filters": ["costtype.name"],
               "columns": ["costtype.name", "number", "router.number", "router.name", "bizctrl"]},
             "steps": %s}""".formatted(context, extra, steps);
    }

    /**
     * The same steps run twice. With the permission, the sync dialog opens for the selected
     * setting 501. With that permission item denied, no open line may appear.
     */
    @Test
    void syncOpensTheDialogForTheSelectedRowsWhenPermitted() {
        String steps = "[[\"select\", [501]], [\"click\", \"syncosttype\"]]";
        expect(scenario("", "", steps), "open cad_synccosttype {\"entityname\":\"cad_routersetting\",\"costtype\":[501]}");
        List<String> lines = run(scenario(", \"deniedPerms\": [\"47156aff000000ac\"]", "", steps));
        absent(lines, "open cad_synccosttype {\"entityname\":\"cad_routersetting\",\"costtype\":[501]}");
    }

    /**
     * Material M1 (701) gets its audited router 601 and type A on its existing setting 501.
     * Material M2 (702) has no setting, so a new one is saved, named after router R02, with router
     * 602. Unaudited router 603 is passed over.
     */
    @Test
    void refreshPointsEachMaterialsSettingAtItsAuditedRoute() {
        expect(scenario("", "", """
                [["click", "refreshroute"],
                 ["returnmap", "refreshRouterSetting", {"material_tag": "M1\\nM2", "calorgId": 100, "refreshNewMat": false}]]"""),
                "open cad_refreshbomsetting {\"costTypeId\":11,\"entity\":\"cad_routersetting\"} caption 刷新工艺路线设置",
                "saved cad_routersetting 501 {\"id\":501,\"number\":\"RS01\",\"costtype\":11,\"materialentry\":[{\"seq\":1,\"material\":701,"
                        + "\"id\":900000004}],\"router\":601,\"routertype\":\"A\"}",
                "saved cad_routersetting 900000005 {\"costtype\":11,\"status\":\"C\",\"enable\":true,\"number\":\"R02\",\"router\":602,"
                        + "\"routertype\":\"B\",\"materialentry\":[{\"seq\":1,\"material\":702,\"id\":900000006}],\"id\":900000005}",
                "rows 2", "success: 成功刷新成本工艺路线");
        // A refresh lock on cost type 11, held by user 2, blocks the returned refresh request
        // before anything is saved.
        expect(scenario("", ", \"bos_mutex\": [{\"entity\": \"cad_routersetting\", \"dataid\": \"11\", \"opkey\": \"refreshroute\", \"user\": 2}]",
                "[[\"returnmap\", \"refreshRouterSetting\", {\"calorgId\": 100}]]"), "error: 该成本类型正在进行刷新成本工艺路线，请稍后执行。");
        // Cost type 12 is non-standard, so the refresh button reports an error instead of opening
        // the dialog.
        expect(scenario("", "", "[[\"search\", {\"costtype.id\": [\"12\"]}], [\"click\", \"refreshroute\"]]"),
                "error: 刷新工艺路线失败，属性为非模拟类型的成本类型不允许操作刷新工艺路线。");
    }

    /**
     * One setting holds rows for 701, 702 and 703. Row 703 matches no listed material number and
     * is kept as is, while the setting is saved with router 602.
     */
    @Test
    void refreshSavesAGroupSettingOnceKeepingTheRowsNotRefreshed() {
        // the later "cad_routersetting" key replaces the settings of the scenario
        List<String> lines = run(scenario("", ", \"cad_routersetting\": [{\"id\": 531, \"number\": \"RSG\", \"costtype\": {\"id\": 11}, \"materialentry\": "
                        + "[{\"material\": {\"id\": 701}}, {\"material\": {\"id\": 703}}, {\"material\": {\"id\": 702}}]}]",
                "[[\"returnmap\", \"refreshRouterSetting\", {\"material_tag\": \"M1\\nM2\", \"calorgId\": 100, \"refreshNewMat\": false}]]"));
        has(lines, "saved cad_routersetting 531 ", "{\"material\":703,", "\"material\":701,", "\"material\":702,", "\"router\":602,");
        // Counts the save lines for 531 to show the setting is written once, not once per
        // refreshed material.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("saved cad_routersetting 531 ")).count());
    }

    /**
     * For standard cost type 11 the rule list opens with its cost type id. After searching
     * non-standard 12, the same click gives an error.
     */
    @Test
    void autoExecRulesOpenForStandardCostTypesOnly() {
        expect(scenario("", "", "[[\"click\", \"autoexecrule\"], [\"search\", {\"costtype.id\": [\"12\"]}], [\"click\", \"autoexecrule\"]]"),
                "open null {\"costTypeId\":11} list cad_autoexecrulesetting",
                "error: 操作自动执行规则设置失败，属性为非模拟类型的成本类型不允许操作自动执行规则设置。");
    }

    /**
     * The control column of row 0 shows the production-only label, because material 701 enables
     * production only.
     */
    @Test
    void keyColumnsAreFixed() {
        expect(scenario("", "", "[]"), "fixed costtype.name = true", "fixed number = true", "fixed router.number = true",
                "fixed router.name = true", "cell bizctrl[0] = 生产");
    }
}
