/*
 * Drives the cost configuration plan edit plugin through JSON scenarios handed to Scenario.expect
 * and checks the listed outputs: tips, control state, opened forms, saved or deleted records and
 * printed data. scenario fills one shared template of context, stored records, form definition and
 * steps. newOne and saved feed it either a new plan or stored plan 1.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.absent;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostConfigPlanEditPluginTest {
    /**
     * Placeholders are positional: %1$s is the app, %2$s is extra form members placed after
     * parent, and %3$s is the owner org of stored plan 1 and of both collection configs. %4$s is
     * the plan's preset flag and %5$s is the steps. The plan is non-preset only when planOrg is
     * "200", the context org and the parent list's cached query org, so saved("100000", ...) gives
     * a preset plan owned by the other permitted org. Config 501 is referenced by fee bill 701 and
     * 502 is not.
     */
    private static String scenario(String app, String form, String planOrg, String steps) {
        return """
            {"context": {"user": 1, "org": 200, "permOrgs": [100000, 200]},
             "data": {"bos_org": [{"id": 100000, "functions": ["10"]}, {"id": 200, "functions": ["10"]}],
               "bos_entityobject": [{"id": "cad_mfgfeebill", "number": "cad_mfgfeebill"}, {"id": "cad_costobject", "number": "cad_costobject"}],
               "cal_bd_costaccount": [{"id": 301, "calorg": 200, "enable": true}], "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": 301, "isenabled": true}]}],
               "cad_costcalcdimension": [{"id": 1001, "preset": true, "enable": true}, {"id": 1009, "preset": false, "enable": true}],
               "cad_costcollectconfig": [{"id": 501, "number": "CC1", "org": %3$s}, {"id": 502, "number": "CC2", "org": %3$s}],
               "cad_mfgfeebill": [{"id": 701, "collconfig": 501}],
               "cad_costconfigplan": [{"id": 1, "number": "P1", "org": {"id": %3$s}, "preset": %4$s, "appnum": "sca", "costbill": {"id": "cad_mfgfeebill"}, "calmethod": "RO",
                 "costcalcdimension": 1001, "configinfoentity": [{"id": 11, "costconfig": {"id": 501}, "usestatus": "1"}, {"id": 12, "costconfig": {"id": 502}, "usestatus": "1"}]}]},
             "form": {"id": "cad_costconfigplan", "app": "%1$s", "name": "配置方案", "plugins": ["kd.macc.cad.formplugin.basedata.CostConfigPlanEditPlugin"],
               "refs": {"org": "bos_org", "costbill": "bos_entityobject", "costaccount": "cal_bd_costaccount", "costcalcdimension": "cad_costcalcdimension",
                 "costconfig": "cad_costcollectconfig"},
               "entryops": {"deleteentry": "configinfoentity"},
               "controls": {"configinfoentity": "EntryGrid", "calmethod": "ComboEdit", "costaccount": "BasedataEdit", "costbill": "BasedataEdit",
                 "costcalcdimension": "BasedataEdit", "costconfig": "BasedataEdit"},
               "parent": {"id": "list", "cache": {"org": "[\\"200\\"]"}}, %2$s},
             "steps": %5$s}""".formatted(app, form, planOrg, planOrg.equals("200") ? "false" : "true", steps);
    }

    /**
     * Opens a new non-preset plan (id 0, empty entries) with the given form params, and keeps
     * stored plan 1 non-preset in org 200.
     */
    private static String newOne(String params, String steps) {
        return scenario("sca", "\"params\": " + params + ", \"values\": {\"id\": 0, \"preset\": false, \"configinfoentity\": []}", "200", steps);
    }

    /**
     * Opens stored plan 1 by pk, and planOrg decides its owner and, through scenario, whether it
     * is preset.
     */
    private static String saved(String planOrg, String steps) {
        return scenario("sca", "\"pk\": 1", planOrg, steps);
    }

    /**
     * A new plan takes org 200 from the parent list cache and account 301, the only enabled
     * account with calorg 200. A saved preset plan of org 100000 opens with its key fields and
     * base info locked and with save, disable and delete hidden.
     */
    @Test
    void newPlanTakesTheQueryOrgTheCostBillAndItsOnlyCostAccount() {
        expect(newOne("{\"costbill\": \"cad_mfgfeebill\"}", "[[\"print\"]]"),
                "items calmethod [RO Production order, SO Production batch, PZ Product variety, FL Product category, CU Custom]",
                "visible bar_new,bar_delete = false", "visible bar_save,bar_disable,config = true", "enable calmethod = true", "visible costaccount = true",
                "data {\"id\":0,\"preset\":false,\"configinfoentity\":[],\"costbill\":\"cad_mfgfeebill\",\"org\":200,\"appnum\":\"sca\",\"costaccount\":301}");
        expect(saved("100000", "[]"), "enable number,org,costaccount,costbill,calmethod,costcalcdimension = false",
                "visible bar_save,bar_disable,bar_delete = false", "enable fs_baseinfo = false", "visible operate = false");
    }

    /**
     * Choosing SO and then CU leaves costcalcdimension editable. Switching the bill to
     * cad_costobject disables calmethod and hides costaccount, and the printed data then holds no
     * costcalcdimension.
     */
    @Test
    void methodSetsTheDimension() {
        expect(newOne("{}", "[[\"set\", \"calmethod\", \"SO\"], [\"set\", \"calmethod\", \"CU\"], [\"set\", \"costbill\", \"cad_costobject\"], [\"print\"]]"),
                "enable costcalcdimension = true", "enable calmethod = false", "visible costaccount = false",
                "data {\"id\":0,\"preset\":false,\"configinfoentity\":[],\"org\":200,\"appnum\":\"sca\",\"calmethod\":\"CU\",\"costbill\":\"cad_costobject\"}");
    }

    /**
     * The account lookup yields only 301 and the cost bill lookup is limited to a fixed list of
     * bill numbers. The dimension lookup filters preset = false and enable = true, so 1009 is
     * offered and preset 1001 is not.
     */
    @Test
    void lookupsOfferTheOrgsAccountsAndTheAppsCostBills() {
        expect(newOne("{}", "[[\"f7\", \"costaccount\", \"cal_bd_costaccount\"], [\"f7\", \"costbill\"], [\"f7\", \"costcalcdimension\", \"cad_costcalcdimension\"]]"),
                "f7 rows [301]", "f7 costbill filter number in ('cad_planfeebill','cad_planwork','cad_plannedoutputbill','sca_resourceuse',"
                        + "'cad_factnedoutputbill','cad_planresource','cad_mfgfeebill','sca_matusecollect','cad_plancostdriver','sca_diycostdriver',"
                        + "'sca_workqtycollec','cad_costobject')", "f7 costcalcdimension filter preset = false AND enable = true", "f7 rows [1009]");
    }

    /**
     * The first config is cancelled with a tip asking for a calculation method. After RO is set,
     * config opens a new collection configuration with org 200, account 301, the bill, RO,
     * dimension 1001 and the generated plan id 900000002. Without a cost bill the tip asks for one
     * instead.
     */
    @Test
    void configSavesThePlanAndOpensANewConfiguration() {
        expect(newOne("{\"costbill\": \"cad_mfgfeebill\"}", "[[\"op\", \"config\"], [\"set\", \"calmethod\", \"RO\"], [\"op\", \"config\"],"
                        + " [\"close\", \"configSaveCallBack\"]]"),
                "tip: 请选择成本计算方法。", "cancelled config",
                "open cad_costcollectconfig {\"orgId\":200,\"costAccountId\":301,\"costBillId\":\"cad_mfgfeebill\",\"calMethod\":\"RO\",\"dimensionId\":1001,"
                        + "\"type\":\"ADDNEW\",\"configPlanId\":900000002}");
        expect(newOne("{}", "[[\"op\", \"config\"]]"), "tip: 请选择成本单据。");
    }

    @Test
    void rowsAreEnabledAndDeletedConfigurationsGoWithTheSave() {
        // Enabling or disabling needs a selected row, so with none the operation is cancelled.
        expect(newOne("{}", "[[\"op\", \"configdisable\"]]"), "tip: 配置单启用/禁用前请先选择行号。", "cancelled configdisable");
        // On non-preset plan 1, deleting row 1 removes its unreferenced config 502 on save and
        // shows new and delete. Deleting the plan is then refused because config 501 is still used
        // by fee bill 701.
        expect(saved("200", "[[\"rowclick\", \"configinfoentity\", 1], [\"op\", \"configdisable\"], [\"op\", \"deleteentry\"],"
                        + " [\"op\", \"save\"], [\"op\", \"delete\"]]"),
                "deleted rows configinfoentity [1]", "deleted cad_costcollectconfig [502]",
                "visible bar_new,bar_delete = true", "tip: 方案的成本归集配置已被成本单据引用，不能删除。", "cancelled delete");
        // Row 0 points at referenced config 501, so deleteentry is cancelled, and absent checks
        // that no delete of 501 follows the save.
        absent(expect(saved("200", "[[\"rowclick\", \"configinfoentity\", 0], [\"op\", \"deleteentry\"], [\"op\", \"save\"]]"),
                "tip: 方案的成本归集配置已被成本单据引用，不能删除。", "cancelled deleteentry"), "deleted cad_costcollectconfig [501]");
    }

    @Test
    void copyCreatesThePlanAndItsConfigurationsForTheQueryOrg() {
        // Copying the preset plan of org 100000 while org 200 is queried asks for confirmation.
        // After Yes it saves CC1 again as 900000002 in org 200, and then saves non-preset plan
        // 900000004, whose rows point at the new configs 900000002 and 900000003.
        expect(saved("100000", "[[\"op\", \"copy\"], [\"answer\", \"Yes\"]]"),
                "confirm(confirmCopy): 该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？",
                "saved cad_costcollectconfig 900000002 {\"number\":\"CC1\",\"org\":200,\"preset\":false,\"id\":900000002}",
                "saved cad_costconfigplan 900000004 {\"id\":900000004,\"number\":\"P1\",\"org\":200,\"preset\":false,\"appnum\":\"sca\",\"costbill\":\"cad_mfgfeebill\","
                        + "\"calmethod\":\"RO\",\"costcalcdimension\":1001,\"configinfoentity\":[{\"id\":900000005,\"costconfig\":900000002,\"usestatus\":\"1\"},"
                        + "{\"id\":900000006,\"costconfig\":900000003,\"usestatus\":\"1\"}]}");
        // A plan already owned by the query org cannot be copied.
        expect(saved("200", "[[\"op\", \"copy\"]]"), "tip: 当前组织下已有配置方案，不允许复制。");
        // A new form holding a preset plan's values, with iscopy cached by the parent list and org
        // 100000 queried, ends with plan 1 saved under org 0 and its original rows 501 and 502.
        expect(scenario("sca", "\"values\": {\"id\": 0, \"number\": \"P1\", \"org\": {\"id\": 100000}, \"preset\": true, \"appnum\": \"sca\","
                        + " \"costbill\": {\"id\": \"cad_mfgfeebill\"}, \"calmethod\": \"RO\", \"costcalcdimension\": 1001, \"configinfoentity\": []},"
                        + " \"parent\": {\"id\": \"list\", \"cache\": {\"org\": \"[\\\"100000\\\"]\", \"iscopy\": \"true\"}}", "100000", "[]"),
                "saved cad_costconfigplan 1 {\"id\":1,\"number\":\"P1\",\"org\":0,\"preset\":true,\"appnum\":\"sca\",\"costbill\":\"cad_mfgfeebill\","
                        + "\"calmethod\":\"RO\",\"costcalcdimension\":1001,\"configinfoentity\":[{\"id\":11,\"costconfig\":501,\"usestatus\":\"1\"},"
                        + "{\"id\":12,\"costconfig\":502,\"usestatus\":\"1\"}]}");
        // A plan owned by org 0, preset through scenario, gets its own refusal tip.
        expect(saved("0", "[[\"op\", \"copy\"]]"), "tip: 当前方案不允许复制。");
    }

    @Test
    void rowLinksOpenTheConfigurationAndItsLog() {
        // Row 0's costconfig link opens that config in edit mode with index 0, status 1 and the
        // preset flag. The returned change_usestatus for index 1 sets row 12's usestatus to "0".
        // Row 1's operate link opens the change log list filtered by org 100000 and bill CC2.
        expect(saved("100000", "[[\"hyperlink\", \"configinfoentity\", 0, \"costconfig\"], [\"return\", \"change_usestatus\", {\"usestatus\": \"0\", \"indexinconfigplan\": 1}],"
                        + " [\"hyperlink\", \"configinfoentity\", 1, \"operate\"], [\"print\"]]"),
                "open cad_costcollectconfig {\"parentview\":\"costconfigbill\",\"type\":\"EDIT\",\"indexinconfigplan\":0,\"usestatus\":1,\"preset\":true}",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"org\":100000,\"billno\":\"CC2\"} list cad_configbilllog",
                "log cad_configbilllog 联查变更日志: 配置方案变更日志",
                "data {\"id\":1,\"number\":\"P1\",\"org\":100000,\"preset\":true,\"appnum\":\"sca\",\"costbill\":\"cad_mfgfeebill\",\"calmethod\":\"RO\","
                        + "\"costcalcdimension\":1001,\"configinfoentity\":[{\"id\":11,\"costconfig\":501,\"usestatus\":\"1\"},{\"id\":12,\"costconfig\":502,\"usestatus\":\"0\"}]}");
    }
}
