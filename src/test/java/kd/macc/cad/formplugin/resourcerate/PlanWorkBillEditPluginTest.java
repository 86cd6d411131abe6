/*
 * Runs the plan work bill edit plugin on saved bill 520, or on new bills filled from list params,
 * over base() plus the fragments below. The tests cover lookup filters, values copied from params,
 * the driver and unit a work activity brings, a head quantity summed from the rows, fields cleared
 * when the fields they depend on change, and the defaults given to imported rows.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanWorkBillEditPluginTest {
    private static final String FORM = "'refs': {'org': 'bos_org', 'costaccount': 'cal_bd_costaccount', 'costcenter': 'bos_costcenter', 'manuorg': 'bos_org',"
            + " 'planscheme': 'cad_planscheme', 'period': 'bd_period', 'workactivity': 'cad_workactivity'}, 'controls': {'costcenter': 'BasedataEdit',"
            + " 'manuorg': 'BasedataEdit', 'benefcostcenter': 'BasedataEdit', 'workactivity': 'BasedataEdit', 'period': 'BasedataEdit',"
            + " 'planscheme': 'BasedataEdit', 'entryentity': 'EntryGrid'}";
    private static final String SAVED = bill("cad_planwork", "PlanWorkBillEditPlugin", FORM + ", 'pk': 520");
    /** Work activity 80 (unit 3) of cost driver 90; activity 81 has no driver. */
    private static final String WORK = q(", 'cad_workactivity': [{'id': 80, 'unit': {'id': 3}}, {'id': 81}], 'cad_costdriver': [{'id': 90, 'workactivity': {'id': 80},"
            + " 'allocclass': 'COSTCENTER', 'isrelatedwork': true, 'createorg': {'id': 100}, 'appnum': 'sca', 'status': 'C', 'enable': true}]");

    /** Plan work bill 520 of scheme 7 with rows for centers 40 (2) and 41 (3). */
    private static String work(String more) {
        // more is spliced in after costcenter 41 and before the rows, so it must begin with a
        // comma, as in ", 'qty': 0".
        return q(", 'cad_planwork': [{'id': 520, 'billno': 'W1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
                + " 'period': {'id': 202602}, 'costcenter': {'id': 41}" + more + ", 'entryentity': [{'id': 5201, 'benefcostcenter': {'id': 40}, 'entryqty': 2},"
                + " {'id': 5202, 'benefcostcenter': {'id': 41}, 'entryqty': 3}]}]");
    }

    @Test
    void lookupsFollowOrgFactoryRowsAndScheme() {
        // Factory 300 is the only org related to 100 in bos_orgrelation, and centers 40 and 41,
        // already on the rows, are left out of the beneficiary lookup. Only activity 80 has a
        // driver, the periods are scheme 7's range, and the schemes are those of account 10.
        expect(scenario(base() + work("") + WORK, SAVED, "[['f7', 'manuorg'], ['f7', 'costcenter'], ['f7', 'benefcostcenter'], ['f7', 'workactivity'],"
                        + " ['f7', 'period'], ['f7', 'planscheme']]"),
                "f7 manuorg filter id in (300)", "f7 costcenter filter orgduty = 5; accountorg = 100", "f7 benefcostcenter filter accountorg = 100; id not in (40,41)",
                "f7 workactivity filter id in (80)", "f7 period filter id in (202602,202603)", "f7 planscheme filter costaccount = 10");
    }

    @Test
    void newBillTakesTheListsValues() {
        // Every param is a string, and the printed data holds them as numbers and adds bizdate and
        // sourcetype NEW.
        String fresh = bill("cad_planwork", "PlanWorkBillEditPlugin", FORM + ", 'status': 'ADDNEW', 'params': {'costcenter': '41', 'costaccount': '10',"
                + " 'planscheme': '7', 'period': '202603', 'appnum': 'sca'}, 'values': {'id': 0, 'org': {'id': 100}}");
        // Account 10 in base() has enablemulfactory false, and manuorg is neither required nor
        // visible.
        expect(scenario(base(), fresh, "[['print']]"), "enable org,costaccount,sourcetype = false", "mustinput manuorg = false", "visible manuorg = false",
                "data {\"id\":0,\"org\":100,\"costcenter\":41,\"costaccount\":10,\"planscheme\":7,\"period\":202603,\"bizdate\":\"2026-03-28 00:00:00\","
                        + "\"appnum\":\"sca\",\"sourcetype\":\"NEW\"}");
    }

    @Test
    void newBillTakesTheListsOrg() {
        // The org param 100 takes the place of the value 200.
        String fresh = bill("cad_planwork", "PlanWorkBillEditPlugin", FORM + ", 'status': 'ADDNEW', 'params': {'org': '100', 'costcenter': '41'},"
                + " 'values': {'id': 0, 'org': {'id': 200}}");
        has(expect(scenario(base(), fresh, "[['print']]")), "data", "\"org\":100,\"costcenter\":41,");
    }

    @Test
    void workActivityBringsItsDriverAndUnit() {
        // Activity 80 sets driver 90 and unit 3. Activity 81 has no driver and gives a tip
        // instead.
        expect(scenario(base() + work("") + WORK, SAVED, "[['set', 'workactivity', 80], ['print'], ['set', 'workactivity', 81], ['print']]"),
                "data {\"id\":520,\"billno\":\"W1\",\"org\":100,\"costaccount\":10,\"planscheme\":7,\"period\":202602,\"costcenter\":41,\"entryentity\":["
                        + "{\"id\":5201,\"benefcostcenter\":40,\"entryqty\":2},{\"id\":5202,\"benefcostcenter\":41,\"entryqty\":3}],\"workactivity\":80,"
                        + "\"costdriver\":90,\"baseunit\":3}",
                "tip: 请先维护作业活动对应的成本动因。");
    }

    @Test
    void quantityIsTheSumOfTheRows() {
        String head = "data {\"id\":520,\"billno\":\"W1\",\"org\":100,\"costaccount\":10,\"planscheme\":7,\"period\":202602,\"costcenter\":41,";
        // Row 0 set to 4 gives qty "7" (4 + 3, printed as a string), and deleting row 1 leaves
        // "4".
        expect(scenario(base() + work(", 'qty': 0") + WORK, SAVED, "[['set', 'entryqty', 4, 0], ['print'], ['delrow', 'entryentity', [1]],"
                + " ['click', 'deleteentry'], ['print']]"), head + "\"qty\":\"7\",\"entryentity\":[{\"id\":5201,\"benefcostcenter\":40,\"entryqty\":4},"
                + "{\"id\":5202,\"benefcostcenter\":41,\"entryqty\":3}]}", head + "\"qty\":\"4\",\"entryentity\":[{\"id\":5201,\"benefcostcenter\":40,\"entryqty\":4}]}");
    }

    @Test
    void changesClearWhatDependsOnThem() {
        // After these changes the data keeps account 10 and the rows, loses costcenter and
        // manuorg, and gains bizdate.
        expect(scenario(base() + work(", 'manuorg': {'id': 300}") + WORK, SAVED, "[['set', 'manuorg', 301], ['set', 'planscheme', 8], ['set', 'period', 202603],"
                + " ['set', 'org', 200], ['print']]"), "data {\"id\":520,\"billno\":\"W1\",\"org\":200,\"costaccount\":10,\"planscheme\":8,\"period\":202603,"
                + "\"entryentity\":[{\"id\":5201,\"benefcostcenter\":40,\"entryqty\":2},{\"id\":5202,\"benefcostcenter\":41,\"entryqty\":3}],"
                + "\"bizdate\":\"2026-03-28 00:00:00\"}");
    }

    @Test
    void importedRowsAreManualOfTheApp() {
        // An imported row gets sourcetype NEW and the app number sca.
        expect(scenario(base() + work(""), SAVED, "[['import', {'billno': 'W9'}]]"),
                "import accepted {\"billno\":\"W9\",\"sourcetype\":\"NEW\",\"appnum\":\"sca\"}");
    }
}
