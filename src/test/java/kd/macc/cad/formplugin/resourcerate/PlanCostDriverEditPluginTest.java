/*
 * Checks the plan cost driver bill form against the shared rate data. Lookups follow the bill's
 * org, cost driver, rows and plan scheme, and a new bill takes its header from the list's
 * parameters. Changing the driver or the cost center asks first and clears the rows only on Yes.
 * Copying keeps the source id and locks the header until a new bill starts. A save records whether
 * the bill changed, and an import is stamped as a new bill of the app.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanCostDriverEditPluginTest {
    /**
     * The base data each header field refers to, and the controls whose events the plugin handles.
     */
    private static final String FORM = "'refs': {'org': 'bos_org', 'costaccount': 'cal_bd_costaccount', 'costcenter': 'bos_costcenter', 'manuorg': 'bos_org',"
            + " 'planscheme': 'cad_planscheme', 'period': 'bd_period', 'costdriver': 'cad_costdriver'}, 'controls': {'costcenter': 'BasedataEdit',"
            + " 'manuorg': 'BasedataEdit', 'benefcostcenter': 'BasedataEdit', 'costdriver': 'BasedataEdit', 'period': 'BasedataEdit',"
            + " 'planscheme': 'BasedataEdit', 'entryentity': 'EntryGrid'}";
    /**
     * Opens the stored bill 530 rather than a new one.
     */
    private static final String SAVED = bill("cad_plancostdriver", "PlanCostDriverEditPlugin", FORM + ", 'pk': 530");
    /** Cost drivers 90 (cost center level, unit 3) and 91 (cost object level, unit 4). */
    private static final String DRIVERS = q(", 'cad_costdriver': [{'id': 90, 'allocclass': 'COSTCENTER', 'unit': {'id': 3}}, {'id': 91, 'allocclass': 'COSTOBJECT',"
            + " 'unit': {'id': 4}}]");

    /** Plan cost driver bill 530 of scheme 7, driver 90, a row for center 40 (qty 2), with the more fields. */
    private static String plan(String more) {
        return DRIVERS + q(", 'cad_plancostdriver': [{'id': 530, 'billno': 'D1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
                + " 'period': {'id': 202602}, 'costdriver': {'id': 90}, 'sourceid': 0" + more + ", 'entryentity': [{'id': 5301, 'benefcostcenter': {'id': 40},"
                + " 'entryqty': 2}]}]");
    }

    @Test
    void lookupsFollowOrgDriverAndScheme() {
        // Cost centers follow org 100, and drivers must be plain cost-center drivers of app sca.
        // The row lookup leaves out center 40, which already has a row. Periods are 202602 and
        // 202603, and schemes follow cost account 10.
        expect(scenario(base() + plan(""), SAVED, "[['f7', 'costcenter'], ['f7', 'costdriver'], ['f7', 'benefcostcenter'], ['f7', 'period'], ['f7', 'planscheme']]"),
                "f7 costcenter filter accountorg = 100", "f7 costdriver filter enable = 1; issys = false; isrelatedwork = false; islinkresource = false;"
                        + " iscomplexcd = false; allocclass = 'COSTCENTER'; appnum = 'sca'", "f7 benefcostcenter filter id not in (40); accountorg = 100",
                "f7 period filter id in (202602,202603)", "f7 planscheme filter costaccount = 10");
        // With driver 91, a cost object driver, the row lookup needs a cost center first; without
        // an org the factory lookup is refused.
        expect(scenario(base() + plan("").replace("\"costdriver\": {\"id\": 90}", "\"costdriver\": {\"id\": 91}"), SAVED, "[['f7', 'benefcostcenter']]"),
                "tip: 请先选择成本中心", "cancelled f7 benefcostcenter");
        expect(scenario(base() + plan("").replace("\"org\": {\"id\": 100}, \"costaccount\"", "\"costaccount\""), SAVED, "[['f7', 'manuorg']]"),
                "tip: 请先选择核算组织", "cancelled f7 manuorg");
    }

    @Test
    void newBillTakesTheListsValuesOnce() {
        // The period comes from periodId, 202602, not from period 202603. The header is marked
        // new, of app sca, with bizdate 2026-02-28.
        String fresh = bill("cad_plancostdriver", "PlanCostDriverEditPlugin", FORM + ", 'status': 'ADDNEW', 'params': {'costaccount': '10', 'costcenter': '40',"
                + " 'planscheme': '7', 'period': '202603', 'periodId': '202602'}, 'values': {'id': 0, 'org': {'id': 100}}");
        expect(scenario(base() + DRIVERS, fresh, "[['print']]"), "column entryentity.benefcostcenter isFixed = true", "enable org,costaccount,qty = false",
                "data {\"id\":0,\"org\":100,\"sourcetype\":\"NEW\",\"costaccount\":10,\"costcenter\":40,\"entryentity\":[],\"planscheme\":7,\"period\":202602,"
                        + "\"bizdate\":\"2026-02-28 00:00:00\",\"appnum\":\"sca\"}");
    }

    @Test
    void newBillTakesTheListsOrg() {
        // The list's org 100 wins over the form's own 200, and cost account 10 is filled for it.
        String fresh = bill("cad_plancostdriver", "PlanCostDriverEditPlugin", FORM + ", 'status': 'ADDNEW', 'params': {'org': '100', 'costcenter': '40'},"
                + " 'values': {'id': 0, 'org': {'id': 200}}");
        has(expect(scenario(base() + DRIVERS, fresh, "[['print']]")), "data", "\"org\":100,", "\"costaccount\":10,\"costcenter\":40,");
    }

    @Test
    void keepingTheDriverKeepsItsUnit() {
        // Answering No keeps driver 90 and its unit 3 as the base unit.
        has(expect(scenario(base() + plan(""), SAVED, "[['set', 'costdriver', 91], ['answer', 'No'], ['print']]")), "data", "\"costdriver\":90,",
                "\"costbaseunit\":3}");
    }

    @Test
    void switchingTheDriverOrCenterAsksBeforeClearingTheRows() {
        // On Yes the rows go and the base unit follows driver 91 to 4. On No for a new center, the
        // old center 40 and its row stay.
        expect(scenario(base() + plan(""), SAVED, "[['set', 'costdriver', 91], ['answer', 'Yes'], ['print']]"),
                "confirm(costdriverconfirm): 切换成本动因将清空明细信息，是否确认清空", "data {\"id\":530,\"billno\":\"D1\",\"org\":100,\"costaccount\":10,"
                        + "\"planscheme\":7,\"period\":202602,\"costdriver\":91,\"sourceid\":0,\"entryentity\":[],\"costbaseunit\":4}");
        expect(scenario(base() + plan(", 'costcenter': {'id': 40}"), SAVED, "[['set', 'costcenter', 41], ['answer', 'No'], ['print']]"),
                "confirm(costcenterconfirm): 切换成本中心将清空明细信息，是否确认清空", "data {\"id\":530,\"billno\":\"D1\",\"org\":100,\"costaccount\":10,"
                        + "\"planscheme\":7,\"period\":202602,\"costdriver\":90,\"sourceid\":0,\"costcenter\":40,\"entryentity\":[{\"id\":5301,"
                        + "\"benefcostcenter\":40,\"entryqty\":2}]}");
    }

    @Test
    void changesFollowOrgRowsAndScheme() {
        // Row quantity 5 becomes the header qty, the new period moves bizdate to 2026-03-28, and
        // the org change drops factory 300.
        expect(scenario(base() + plan(", 'manuorg': {'id': 300}, 'sourcetype': 'CONFIG'"), SAVED, "[['set', 'entryqty', 5, 0], ['set', 'planscheme', 8], ['set', 'period', 202603],"
                + " ['set', 'org', 200], ['print']]"), "data {\"id\":530,\"billno\":\"D1\",\"org\":200,\"costaccount\":10,\"planscheme\":8,\"period\":202603,"
                + "\"costdriver\":90,\"sourceid\":0,\"sourcetype\":\"CONFIG\",\"entryentity\":[{\"id\":5301,\"benefcostcenter\":40,\"entryqty\":5}],\"qty\":\"5\","
                + "\"bizdate\":\"2026-03-28 00:00:00\"}");
    }

    @Test
    void copyKeepsItsSourceAndNewUnlocksTheHeader() {
        // Copy shows save, locks org, driver and center, unlocks the rest and sets sourceid to the
        // copied bill's 530; new then unlocks center and driver again.
        expect(scenario(base() + plan(""), SAVED, "[['click', 'bar_copy'], ['print'], ['click', 'bar_new']]"), "visible bar_save = true",
                "enable org,costdriver,costcenter = false", "enable billno,manuorg,remark,entryentity,bar_newentry,bar_deleteentry,bar_configure = true",
                "data {\"id\":530,\"billno\":\"D1\",\"org\":100,\"costaccount\":10,\"planscheme\":7,\"period\":202602,\"costdriver\":90,\"sourceid\":530,"
                        + "\"entryentity\":[{\"id\":5301,\"benefcostcenter\":40,\"entryqty\":2}]}", "enable costcenter,costdriver = true");
    }

    @Test
    void operationsRecordWhetherTheBillChanged() {
        // After a changed row and a save, the cache flag dataChanged reads true and the row's
        // benefiting center becomes required.
        expect(scenario(base() + plan(""), SAVED, "[['set', 'entryqty', 5, 0], ['op', 'save'], ['cache', 'dataChanged']]"), "cache dataChanged = true",
                "mustinput benefcostcenter = true");
    }

    @Test
    void importedRowsAreManualOfTheApp() {
        // A bill imported with only a bill number is accepted with sourcetype NEW and app sca.
        expect(scenario(base() + plan(""), SAVED, "[['import', {'billno': 'D9'}]]"),
                "import accepted {\"billno\":\"D9\",\"sourcetype\":\"NEW\",\"appnum\":\"sca\"}");
    }
}
