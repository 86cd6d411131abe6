/*
 * Exercises the cost update request list with CostUpdateNewListPlugin across its toolbar actions
 * and filters. It selects rows from four seeded bills and clicks update, the result reports, check
 * and the three settings buttons. It also runs audit and unaudit, opens the cost type column
 * filters, and checks the visible columns. COST_TYPES is shared with the quick-update and edit
 * tests. SWITCH_ON adds the user setting that makes audit open the update wizard.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostUpdateNewListPluginTest {
    /**
     * The text block is a bare JSON fragment without braces, spliced into other tests' data
     * objects. Cost type 801 lists 802 in costtypeentry. CostUpdateNewEditPluginTest rewrites the
     * exact closing text of the 802 entry, so changing that ending breaks its replace.
     */
    static final String COST_TYPES = """
            "bd_currency": [{"id": 1, "name": "Yuan"}],
            "cad_costtype": [{"id": 801, "number": "S", "name": "Standard", "type": "1", "enable": true, "status": "C", "currency": {"id": 1},
                              "createorg": {"id": 100}, "costtypeentry": [{"costtype": {"id": 802}, "costtypeattr": "0"}]},
                             {"id": 802, "number": "T", "name": "Actual", "type": "0", "enable": true, "status": "C", "currency": {"id": 1}}]""";
    /**
     * The four bills are: audited and not updated (1), unaudited (2), audited and already updated
     * (3), and audited with full update (4).
     */
    private static final String BILLS = """
            , "cad_costupdatenew": [
              {"id": 1, "billno": "U1", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "billstatus": "C", "updatestatus": "N"},
              {"id": 2, "billno": "U2", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "billstatus": "A", "updatestatus": "N"},
              {"id": 3, "billno": "U3", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "billstatus": "C", "updatestatus": "Y"},
              {"id": 4, "billno": "U4", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "billstatus": "C", "updatestatus": "N",
               "isallupdate": true}]""";

    /**
     * context must begin with a comma or be empty. filters names the cost type fields offered as
     * list filters, and columns the fields shown before the plugin adjusts them.
     */
    private static String scenario(String context, String moreData, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100" + context + "}, \"data\": {" + COST_TYPES + BILLS + moreData + "},"
                + "\"form\": {\"id\": \"cad_costupdatenew\", \"kind\": \"list\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costupdatebill.CostUpdateNewListPlugin\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + "\"filters\": [\"srccosttype.id\", \"targetcosttype.id\"], \"columns\": [\"billno\", \"srccosttype.currency.name\", \"creator.name\","
                + "\"auditdate\"]}, \"steps\": " + steps + "}";
    }

    /**
     * The setting record belongs to user 1, the context user, with audittoconfirm true.
     */
    private static final String SWITCH_ON = ", \"cad_userdatarecord\": [{\"id\": 5, \"user\": {\"id\": 1}, \"audittoconfirm\": true}]";

    @Test
    void updateOpensTheWizardForOneAuditedBill() {
        // Trace: bill 1 opens the wizard; bill 2, status A, is refused as unaudited; bill 3,
        // updatestatus Y, is refused as already updated. Two bills together are refused and
        // tblupdate is cancelled.
        expect(scenario("", "", "[[\"select\", [1]], [\"click\", \"tblupdate\"], [\"select\", [2]], [\"click\", \"tblupdate\"],"
                + "[\"select\", [3]], [\"click\", \"tblupdate\"], [\"select\", [1, 2]], [\"click\", \"tblupdate\"]]"),
                "open cad_updatewizard {\"costupdateid\":1,\"quickUpdateFlag\":false}", "tip: 所选单据未完成审核，不能执行更新。",
                "tip: 当前确认单对应的申请单已经更新成本完成，请检查。", "tip: 请选择一张更新申请单执行更新。", "cancelled tblupdate");
        // Bill 4's full update first asks a confirmation naming target T/Actual and source
        // S/Standard by number and name. Answering Yes goes on to open the wizard.
        expect(scenario("", "", "[[\"select\", [4]], [\"click\", \"tblupdate\"], [\"answer\", \"Yes\"]]"),
                "confirm(allUpdate): 当前更新选择了全量更新，全量更新会导致 T/Actual的现有物料成本信息全部失效，从S/Standard重新获取物料成本信息，"
                        + "请确认是否继续。点击确认，则继续进行更新的其他判断；点击取消，则不进行更新。", "open cad_updatewizard {\"costupdateid\":4,\"quickUpdateFlag\":false}");
        // With the update permission denied, an error is shown and logged against
        // cad_costupdatenew.
        expect(scenario(", \"deniedPerms\": [\"4730fc9f000004ae\"]", "", "[[\"select\", [1]], [\"click\", \"tblupdate\"]]"),
                "error: 无“更新申请单”的“更新”权限，请联系管理员。", "log cad_costupdatenew 更新: 无申请单的“更新”权限，请联系管理员。");
    }

    @Test
    void reportsNeedAnUpdatedBill() {
        // Result reports open only for updated bill 3, with its id passed as both parameter and
        // filter. Not-updated bill 1 and an empty selection each get a tip.
        expect(scenario("", "", "[[\"select\", [3]], [\"click\", \"tblproductinforpt\"], [\"select\", [1]], [\"click\", \"tblcostinforpt\"],"
                + "[\"select\", []], [\"click\", \"tblstorageinforpt\"]]"), "open cad_productinforpt {\"costupdateid\":3} filter {\"costupdateid\":3}",
                "tip: 选择的更新申请单未进行成本更新，不能进行结果查询。", "tip: 请选择一张更新申请单进行更新结果查询。");
    }

    @Test
    void checkWarnsAboutSeveralBills() {
        // With the switch on, check on two bills warns that a single bill is required.
        expect(scenario("", SWITCH_ON, "[[\"select\", [1, 2]], [\"click\", \"tblcheck\"]]"), "error: 请选择一条更新单，审核后将自动进入更新向导。");
    }

    @Test
    void auditOpensTheWizardWhenSwitchedOn() {
        // With the switch on, auditing bill 2 saves it with billstatus C and then opens the wizard
        // for it.
        expect(scenario("", SWITCH_ON, "[[\"select\", [2]], [\"op\", \"audit\"]]"),
                "saved cad_costupdatenew 2 {\"id\":2,\"billno\":\"U2\",\"srccosttype\":801,\"targetcosttype\":802,\"billstatus\":\"C\",\"updatestatus\":\"N\"}",
                "open cad_updatewizard {\"quickUpdateFlag\":false,\"costUpdatePrimaryKey\":[2],\"costupdateid\":2}");
    }

    @Test
    void settingsOpenTheirDialogs() {
        // Each settings button opens its dialog with empty parameters and a fixed caption.
        expect(scenario("", "", "[[\"click\", \"audittoconfirm\"], [\"click\", \"autoendperiodcal\"], [\"click\", \"dealmatcostinfo\"]]"),
                "open cad_costupdatetoconfirm {} caption 审核后自动进入更新向导", "open cad_autoendperiodcal {} caption 生成在制更新差异",
                "open cad_matcostupdate {} caption 物料成本信息关联升级");
    }

    @Test
    void costTypeFiltersOfferUsableCostTypes() {
        // Both filter columns list 801 and 802 with no default. Only the source lookup adds the
        // type in ('0','1') restriction.
        expect(scenario("", "", "[[\"f7\", \"srccosttype.id\"], [\"f7\", \"targetcosttype.id\"]]"),
                "column srccosttype.id [801 Standard, 802 Actual] default null", "column targetcosttype.id [801 Standard, 802 Actual] default null",
                "f7 srccosttype.id filter appnum = 'sca' OR appnum is null AND enable = true AND status = 'C' AND (useorg = 100 OR useorg is null);"
                        + " type in ('0','1')",
                "f7 targetcosttype.id filter appnum = 'sca' OR appnum is null AND enable = true AND status = 'C' AND (useorg = 100 OR useorg is null)");
    }

    @Test
    void unauditLocksTheCostTypes() {
        // Unauditing bill 1 saves one update mutex record per cost type, 801 then 802, with new
        // ids. An existing mutex on 802 held by user 2 stops the unaudit with an error naming
        // Actual.
        expect(scenario("", "", "[[\"select\", [1]], [\"op\", \"unaudit\"]]"),
                "saved cad_calcmutex 900000002 {\"group\":\"update\",\"dataid\":801,\"user\":1,\"id\":900000002}",
                "saved cad_calcmutex 900000003 {\"group\":\"update\",\"dataid\":802,\"user\":1,\"id\":900000003}");
        expect(scenario("", ", \"cad_calcmutex\": [{\"id\": 9, \"group\": \"update\", \"dataid\": 802, \"user\": 2}]",
                "[[\"select\", [1]], [\"op\", \"unaudit\"]]"), "error: “Actual”正在执行“update”，请稍后再试。", "cancelled unaudit");
    }

    @Test
    void columnsKeepTheNumberAndHideAuditData() {
        // Of the declared columns only billno remains, and it is fixed.
        expect(scenario("", "", "[]"), "fixed billno = true", "columns [billno]");
    }
}
