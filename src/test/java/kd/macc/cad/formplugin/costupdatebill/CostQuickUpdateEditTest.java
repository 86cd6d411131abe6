/*
 * Drives the quick cost update dialog with CostQuickUpdateEdit, opened from one price-list source
 * page for source cost type 801. The source page is purchase prices, outsource prices, BOM
 * settings or resource rates. DATA adds to the shared cost types one row per page, plus a material
 * with lot L1 and its key column 901. Each scenario varies the context, extra data, opening params
 * and steps. The tests cover lookup filters, the rows filled on open, the checks before updating,
 * and the success outcome for each source. Success means copied outsource records, returned
 * resource results, or a saved request that opens the update wizard.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static host.Scenario.expect;
import static host.Scenario.has;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class CostQuickUpdateEditTest {
    /**
     * The text block starts with a comma so it follows COST_TYPES' last entry. Cost type 802 is
     * tied to cost account 11, which does not update by period. The records for 801 (ids 31, 21,
     * 41 and 51) are what PUR, OUT and RES select. Record 42 is an existing 802 outsource price
     * for the same key column 901.
     */
    private static final String DATA = CostUpdateNewListPluginTest.COST_TYPES + """
            , "cal_bd_costaccount": [{"id": 11, "updatebyperiod": false}],
            "cal_bd_costtypeorg": [{"id": 1, "costtype": {"id": 802}, "costaccount": {"id": 11}, "bizstatus": "1"}],
            "bd_material": [{"id": 501, "number": "M1", "name": "Mat 1"}],
            "cad_keycol": [{"id": 901, "keycol": "501_0_0_0_0_0_L1", "material": {"id": 501}, "lot": "L1", "auxproperty": 0, "project": 0,
                            "tracknumber": 0, "configuredcode": 0}],
            "cad_purprices": [{"id": 31, "costtype": {"id": 801}, "material": {"id": 501}, "lot": "L1"}],
            "cad_bomsetting": [{"id": 21, "costtype": {"id": 801}, "material": {"id": 501}}],
            "cad_outsourceprice": [
              {"id": 41, "billno": "OP1", "costtype": {"id": 801}, "keycolid": {"id": 901}, "material": {"id": 501}, "lot": "L1",
               "effectdate": "2020-01-01", "expdate": "2999-12-31"},
              {"id": 42, "billno": "OP2", "costtype": {"id": 802}, "keycolid": {"id": 901}, "effectdate": "2020-01-01", "expdate": "2999-12-31"}],
            "cad_resourcerate": [{"id": 51, "billno": "RR1", "costtype": {"id": 801}, "workcenter": {"id": 7}, "resource": {"id": 61},
               "effectdate": "2020-01-01", "expdate": "2999-12-31"}]""";

    /**
     * context is spliced inside the context object and moreData after DATA, so each must begin
     * with a comma or be empty. Tests that repeat a DATA key in moreData, such as
     * cal_bd_costaccount or cad_outsourceprice, expect the repeated value to apply. params is a
     * whole JSON object of opening parameters.
     */
    private static String scenario(String context, String moreData, String params, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100" + context + "}, \"data\": {" + DATA + moreData + "},"
                + "\"form\": {\"id\": \"cad_quickapplyupdate\", \"kind\": \"form\", \"app\": \"sca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costupdatebill.CostQuickUpdateEdit\"],"
                + "\"values\": {\"iscalccurlevel\": false, \"isspecifymaterial\": false},"
                + "\"controls\": {\"targetcosttype\": \"BasedataEdit\", \"attachtargetcosttype\": \"MulBasedataEdit\", \"period\": \"BasedataEdit\"},"
                + "\"refs\": {\"srccosttype\": \"cad_costtype\", \"targetcosttype\": \"cad_costtype\", \"period\": \"bd_period\"}}, \"steps\": " + steps + "}";
    }

    /**
     * Each opener names the source cost type as a string, a sourcePage and the seed ids for that
     * page: purchase price 31 here, outsource price 41 next.
     */
    private static final String PUR = "{\"costtype\": \"801\", \"sourcePage\": \"purPrice\", \"ids\": [31]}";
    private static final String OUT = "{\"costtype\": \"801\", \"sourcePage\": \"outSource\", \"ids\": [41]}";
    /**
     * Besides rate 51, resource openings carry separate id lists. Only resourcesByNoRef is filled,
     * with resource 61.
     */
    private static final String RES = "{\"costtype\": \"801\", \"sourcePage\": \"resource\", \"ids\": [51], \"resourceMatIds\": [],"
            + "\"resourcesByNoRef\": [61], \"resourceMatByUseAuxp\": [], \"resourceformid\": \"cad_resourcerate\"}";

    @Test
    void pickersFollowTheSource() {
        // The target lookup excludes source 801 and yields only 802, while the attached-target
        // lookup excludes the chosen 802. The period lookup is filtered to id -1 while cost
        // account 11 does not update by period. Once the target is cleared, the period lookup is
        // cancelled.
        expect(scenario("", "", PUR, "[[\"request\"], [\"f7\", \"targetcosttype\", \"cad_costtype\"], [\"f7\", \"attachtargetcosttype\"],"
                + "[\"f7\", \"period\"], [\"set\", \"targetcosttype\", null], [\"f7\", \"period\"]]"),
                "f7 targetcosttype filter currency = 1 AND id != 801; appnum = 'sca' OR appnum is null; useorg = 100 OR useorg is null",
                "f7 rows [802]", "f7 attachtargetcosttype filter enable = true AND status = 'C' AND (useorg = 100 OR useorg is null); currency = 1;"
                        + " id not in (802); useorg = 100 OR useorg is null", "f7 period filter id = -1", "cancelled f7 period");
    }

    @Test
    void openingFillsRowsFromThePriceList() {
        // Purchase price 31 fills one row with material 501 and lot L1. Target 802 is preselected,
        // and both flags end up true although the form values start false.
        expect(scenario("", "", PUR, "[[\"print\"]]"), "visible attachtargetcosttype = false", "enable iscalccurlevel = false",
                "data {\"iscalccurlevel\":true,\"isspecifymaterial\":true,\"srccosttype\":801,\"costtypeprop\":\"模拟成本\",\"currency\":\"Yuan\","
                        + "\"entryentity\":[{\"seq\":1,\"material\":501,\"lot\":\"L1\"}],\"targetcosttype\":802}");
        // A BOM setting opening with no ids is checked only for the hidden advconap panel.
        expect(scenario("", "", "{\"costtype\": \"801\", \"sourcePage\": \"bomSetting\", \"ids\": []}", "[[\"print\"]]"), "visible advconap = false");
        // With no rate ids but resourceMatIds [501], the row carries material 501 without a lot.
        expect(scenario("", "", RES.replace("\"ids\": [51]", "\"ids\": []").replace("\"resourceMatIds\": []", "\"resourceMatIds\": [501]"),
                "[[\"print\"]]"), "data {\"iscalccurlevel\":true,\"isspecifymaterial\":true,\"srccosttype\":801,\"costtypeprop\":\"模拟成本\","
                + "\"currency\":\"Yuan\",\"entryentity\":[{\"seq\":1,\"material\":501}],\"targetcosttype\":802}");
    }

    @Test
    void levelChangeOnResourcesShowsTheRows() {
        // On a resource opening, turning the current-level flag off hides both isspecifymaterial
        // and advconap.
        expect(scenario("", "", RES, "[[\"set\", \"iscalccurlevel\", false]]"), "visible isspecifymaterial,advconap = false");
    }

    @Test
    void quickUpdateChecksTargetPeriodAndTrackNumbers() {
        // Three refusals, each cancelling quickupdate: no target cost type; a period-updating cost
        // account with no period chosen; and outsource record 41 carrying track number 71 once
        // iscalccurlevel is off.
        expect(scenario("", "", PUR, "[[\"set\", \"targetcosttype\", null], [\"click\", \"quickupdate\"]]"), "tip: 请选择“目标成本类型”。",
                "cancelled quickupdate");
        // Repeating cal_bd_costaccount with updatebyperiod true makes the period field visible and
        // required.
        expect(scenario("", ", \"cal_bd_costaccount\": [{\"id\": 11, \"updatebyperiod\": true}]", PUR, "[[\"click\", \"quickupdate\"]]"),
                "visible period = true", "tip: 请选择“生效期间”。", "cancelled quickupdate");
        expect(scenario("", ", \"cad_outsourceprice\": [{\"id\": 41, \"billno\": \"OP1\", \"tracknumber\": {\"id\": 71}}]", OUT,
                "[[\"set\", \"iscalccurlevel\", false], [\"click\", \"quickupdate\"]]"),
                "tip: 快速更新失败，单据“OP1”的产品委外标准价目表不支持物料按跟踪号维度进行快速更新。", "cancelled quickupdate");
    }

    @Test
    void outsourcePricesAreCopiedToTheTarget() {
        // lines is the full output, reused for the checks below.
        List<String> lines = expect(scenario("", "", OUT, "[[\"click\", \"quickupdate\"]]"), "success: 产品委外标准价目表更新成功。");
        // Existing 802 record 42 for the same key column must be saved with an expiry other than
        // its seeded one.
        Assertions.assertTrue(lines.stream().anyMatch(l -> l.startsWith("saved cad_outsourceprice 42 ") && !l.contains("\"expdate\":\"2999-12-31\"")));
        // A new outsource record, saved under an id starting with 9, copies billno OP1 into cost
        // type 802.
        has(lines, "saved cad_outsourceprice 9", "\"billno\":\"OP1\",\"costtype\":802");
        // Here 802 already holds record 43 for key column 901, effective later than the update.
        // The update stops with a tip naming material M1, aux property 0 and lot L1.
        expect(scenario("", ", \"cad_outsourceprice\": [{\"id\": 43, \"costtype\": {\"id\": 802}, \"keycolid\": {\"id\": 901}, \"effectdate\": \"2999-01-01\"},"
                + "{\"id\": 41, \"costtype\": {\"id\": 801}, \"keycolid\": {\"id\": 901}, \"material\": {\"id\": 501}, \"lot\": \"L1\"}]", OUT,
                "[[\"click\", \"quickupdate\"]]"), "tip: 物料【M1/Mat 1，辅助属性id：0，批号：L1】存在大于生效时间的数据，不能更新。");
    }

    @Test
    void attachedTargetsAreCopiedTogether() {
        // Parameter isAttTargetCostType set to "1" enables attached targets. Cost types are
        // replaced with slimmer entries, and attached type 803 (Third) already has a later-dated
        // record 43 for key column 901.
        String attached = ", \"cad_bgparam\": [{\"id\": 1, \"key\": \"isAttTargetCostType\", \"value\": \"1\"}],"
                + "\"cad_costtype\": [{\"id\": 801, \"currency\": {\"id\": 1}, \"type\": \"1\"}, {\"id\": 802, \"name\": \"Actual\"},"
                + "{\"id\": 803, \"name\": \"Third\"}], \"cad_outsourceprice\": [{\"id\": 41, \"billno\": \"OP1\", \"costtype\": {\"id\": 801},"
                + "\"keycolid\": {\"id\": 901}, \"material\": {\"id\": 501}, \"lot\": \"L1\"}, {\"id\": 43, \"costtype\": {\"id\": 803}, \"keycolid\": {\"id\": 901}, \"effectdate\": \"2999-01-01\"}]";
        // The error names attached type Third, yet a save under 802 is still expected in the
        // output.
        List<String> lines = expect(scenario("", attached, OUT, "[[\"set\", \"targetcosttype\", 802], [\"set\", \"attachtargetcosttype\","
                + "[{\"fbasedataid\": {\"id\": 803}}]], [\"click\", \"quickupdate\"]]"),
                "error: 待更新成本类型“Third”的物料【M1/Mat 1，辅助属性id：0，批号：L1】存在大于生效时间的数据，不能更新。");
        has(lines, "saved cad_outsourceprice 9", "\"costtype\":802");
    }

    @Test
    void resourceRatesAreCopiedAndReturned() {
        // A resource update returns a success result to the caller and closes the dialog, rather
        // than opening the wizard. A later-dated 802 rate 52 for the same work center 7 and
        // resource 61 instead stops it with an error naming RR2.
        expect(scenario("", "", RES, "[[\"click\", \"quickupdate\"]]"),
                "return {\"result\":\"success\",\"msg\":\"自制资源标准费率价目表更新成功。\"}", "closed");
        expect(scenario("", ", \"cad_resourcerate\": [{\"id\": 51, \"costtype\": {\"id\": 801}, \"workcenter\": {\"id\": 7}, \"resource\": {\"id\": 61}},"
                + "{\"id\": 52, \"billno\": \"RR2\", \"costtype\": {\"id\": 802}, \"workcenter\": {\"id\": 7}, \"resource\": {\"id\": 61},"
                + "\"effectdate\": \"2999-01-01\"}]", RES, "[[\"click\", \"quickupdate\"]]"), "error: 单据“RR2”存在大于生效时间的数据，不能更新。");
    }

    @Test
    void quickUpdateSavesARequestAndOpensTheWizard() {
        // A purchase price update saves a request with new id 900000002 and opens the wizard with
        // it as both costUpdatePrimaryKey and costupdateid. toUpdatePKs is [31], and isPurMat is
        // true for this page.
        expect(scenario("", "", PUR, "[[\"click\", \"quickupdate\"]]"), "open cad_updatewizard {\"quickUpdateFlag\":true,\"sourcePage\":\"purPrice\","
                + "\"toUpdatePKs\":[31],\"costUpdatePrimaryKey\":[900000002],\"isPurMat\":true,\"costupdateid\":900000002}");
        // Request U9 for target 802, with updatestatus N and a row matching material 501 and lot
        // L1, blocks a second request. The target is named by number and name, T/Actual.
        expect(scenario("", ", \"cad_costupdatenew\": [{\"id\": 9, \"billno\": \"U9\", \"targetcosttype\": {\"id\": 802}, \"updatestatus\": \"N\","
                + "\"iscalccurlevel\": true, \"entryentity\": [{\"material\": {\"id\": 501}, \"lot\": \"L1\", \"auxprop\": 0, \"project\": 0, \"configuredcode\": 0,"
                + "\"tracknumber\": 0}]}]", PUR, "[[\"click\", \"quickupdate\"]]"),
                "error: 操作失败，目标成本类型“T/Actual”存在更新申请单“U9”未完成更新，不能重复申请。");
        // deniedPerms in the context removes one permission. The refusal is shown as an error and
        // also written to the quick-update log.
        expect(scenario(", \"deniedPerms\": [\"47162f66000000ac\"]", "", PUR, "[[\"click\", \"quickupdate\"]]"),
                "error: 无“更新申请单”的“审核”权限，请联系管理员。", "log cad_quickapplyupdate 快速更新申请: 无“更新申请单”的“审核”权限，请联系管理员。");
    }
}
