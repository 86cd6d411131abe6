/*
 * Tests PlanResourceBillEditPlugin on the cad_planresource bill: lookup filters, defaults for a
 * new bill, locking of collected bills, clearing of dependent fields, the guards on new and save,
 * the upstream source query, and import. SAVED opens stored bill 510 from the data, and NEW opens
 * an unsaved bill given list params. resource(more) builds bill 510 and inserts more into its
 * object, so more must begin with a comma.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanResourceBillEditPluginTest {
    /**
     * Header fields with their base-data entities, plus the five lookup controls whose F7 filters
     * the tests check.
     */
    private static final String FORM = "'refs': {'org': 'bos_org', 'costaccount': 'cal_bd_costaccount', 'costcenter': 'bos_costcenter', 'manuorg': 'bos_org',"
            + " 'planscheme': 'cad_planscheme', 'period': 'bd_period'}, 'controls': {'costcenter': 'BasedataEdit', 'manuorg': 'BasedataEdit',"
            + " 'resourceunit': 'BasedataEdit', 'period': 'BasedataEdit', 'planscheme': 'BasedataEdit'}";
    private static final String SAVED = bill("cad_planresource", "PlanResourceBillEditPlugin", FORM + ", 'pk': 510");
    /**
     * Params as the list passes them, with period 202603 rather than the 202602 of the saved bill.
     */
    private static final String NEW = bill("cad_planresource", "PlanResourceBillEditPlugin", FORM + ", 'status': 'ADDNEW',"
            + " 'params': {'org': '100', 'costcenter': '40', 'costaccount': '10', 'manuorg': '300', 'planscheme': '7', 'period': '202603'}, 'values': {'id': 0}");

    /** Plan resource bill 510 of scheme 7 with the more fields. */
    private static String resource(String more) {
        return q(", 'cad_planresource': [{'id': 510, 'billno': 'R1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
                + " 'period': {'id': 202602}, 'costcenter': {'id': 40}" + more + "}]");
    }

    @Test
    void lookupsFollowOrgFactorySchemeAndSecondsUnits() {
        // One unit conversion from unit 12 to unit 9, which feeds the resourceunit lookup.
        String units = q(", 'bd_measureunitconv': [{'id': 1, 'srcmuid': 12, 'desmuid': 9}]");
        // Cost centers are filtered by accounting org 100, audited status C and enabled. Factory
        // 300, units 9 and 12 from the conversion, periods 202602 and 202603, and schemes of
        // account 10 make up the other filters.
        expect(scenario(base() + resource("") + units, SAVED, "[['f7', 'costcenter'], ['f7', 'manuorg'], ['f7', 'resourceunit'], ['f7', 'period'], ['f7', 'planscheme']]"),
                "f7 costcenter filter accountorg = 100; status = 'C'; enable = true", "f7 manuorg filter id in (300)", "f7 resourceunit filter id in (9,12)",
                "f7 period filter id in (202602,202603)", "f7 planscheme filter costaccount = 10");
        // Under base(true, "1", "0") a bill with no manuorg blocks the cost center lookup with a
        // tip. With no conversion rows, the unit filter 1 = 0 matches nothing.
        expect(scenario(base(true, "1", "0") + resource(""), SAVED, "[['f7', 'costcenter'], ['f7', 'resourceunit']]"), "tip: 请先填充生产组织",
                "cancelled f7 costcenter", "f7 resourceunit filter 1 = 0");
    }

    @Test
    void newBillIsEnteredBySecondsWithTheListsValues() {
        // A new bill is marked NEW with a single-space srcbillnum, zero source ids, appnum sca and
        // unit 9. Its header comes from the params, and bizdate is 2026-03-28.
        expect(scenario(base(), NEW, "[['print']]"), "data {\"id\":0,\"sourcetype\":\"NEW\",\"srcbillnum\":\" \",\"srcbillid\":0,\"srcentryid\":0,"
                + "\"appnum\":\"sca\",\"resourceunit\":9,\"org\":100,\"costaccount\":10,\"planscheme\":7,\"costcenter\":40,\"period\":202603,"
                + "\"bizdate\":\"2026-03-28 00:00:00\"}");
        // In the base(true, "1", "0") case the new bill also takes manuorg 300 from the params.
        has(expect(scenario(base(true, "1", "0"), NEW, "[['print']]")), "data", "\"manuorg\":300,\"costcenter\":40,");
    }

    @Test
    void collectedBillsAreLocked() {
        // A bill with srcbillid 800 and sourcetype CONFIG locks org, account, qty and billno, and
        // makes manuorg optional and hidden.
        expect(scenario(base() + resource(", 'srcbillid': 800, 'sourcetype': 'CONFIG'"), SAVED, "[]"), "enable org = false", "enable costaccount = false",
                "enable qty = false", "enable billno = false", "mustinput manuorg = false", "visible manuorg = false");
        // A manual bill in the multi-factory case keeps qty editable and manuorg required and
        // shown.
        expect(scenario(base(true, "1", "0") + resource(""), SAVED, "[]"), "enable qty = true", "mustinput manuorg = true", "visible manuorg = true");
    }

    @Test
    void changesClearWhatDependsOnThem() {
        // After the period, factory and account changes, planscheme, costcenter and period are
        // gone from the data, and only org, account 20, bizdate and manuorg 300 remain.
        expect(scenario(base() + resource(""), SAVED, "[['set', 'period', 202603], ['set', 'manuorg', 300], ['set', 'costaccount', 20], ['print']]"),
                "data {\"id\":510,\"billno\":\"R1\",\"org\":100,\"costaccount\":20,\"bizdate\":\"2026-03-28 00:00:00\",\"manuorg\":300}");
    }

    @Test
    void newAndSaveNeedOrgsAndFactory() {
        // A bill with id 0 and no permitted orgs refuses new with a tip.
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), SAVED.replace("510", "0"), "[['click', 'bar_new']]"),
                "tip: 不能新增。核算组织为空", "cancelled bar_new");
        // Saving a multi-factory bill without manuorg is cancelled with a tip.
        expect(scenario(base(true, "1", "0") + resource(""), SAVED, "[['click', 'bar_save']]"), "tip: 请先填充生产组织", "cancelled bar_save");
    }

    @Test
    void sourceBillOpensOrIsLookedForUpstream() {
        String report = q(", 'sfc_processreportbill': [{'id': 800}]");
        // With srcbilltype given, bill 800 of that type opens.
        expect(scenario(base() + report + resource(", 'srcbillid': 800, 'srcbilltype': {'id': 'sfc_processreportbill'}"), SAVED, "[['op', 'searchup']]"),
                "open sfc_processreportbill {}");
        // Without srcbilltype, srcbillid 800 still leads to the same sfc_processreportbill form,
        // which holds id 800.
        expect(scenario(base() + report + resource(", 'srcbillid': 800"), SAVED, "[['op', 'searchup']]"), "open sfc_processreportbill {}");
        // With no source id, the upstream query gives a tip.
        expect(scenario(base() + resource(""), SAVED, "[['op', 'searchup']]"), "tip: 该单据不是从内部系统引入，不能上查。");
    }

    @Test
    void importedRowsAreManualOfTheApp() {
        // An imported row gets sourcetype NEW and appnum sca added to its own billno.
        expect(scenario(base() + resource(""), SAVED, "[['import', {'billno': 'R9'}]]"),
                "import accepted {\"billno\":\"R9\",\"sourcetype\":\"NEW\",\"appnum\":\"sca\"}");
    }
}
