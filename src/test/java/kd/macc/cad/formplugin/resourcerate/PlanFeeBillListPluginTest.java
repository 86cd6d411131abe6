/*
 * Drives the PlanFeeBillListPlugin list of cad_planfeebill through scripted scenarios and checks
 * the lines each run must produce. Each test joins base() data with extra JSON-like fixtures,
 * picks a list descriptor and a step script, and hands them to expect with the required output
 * lines. FEE and MFG are shared fixtures that later tests rewrite by plain string replacement, so
 * their exact text has to stay in step with those replace calls.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanFeeBillListPluginTest {
    private static final String LIST = list("cad_planfeebill", "PlanFeeBillListPlugin");
    /**
     * Passed as the third list argument wherever a test needs the manuorg and costcenter filter
     * columns as well as the four default ones.
     */
    private static final String SIX = "['org.id', 'costaccount.id', 'manuorg.id', 'planscheme.id', 'period.id', 'costcenter.id']";
    /** Plan fee bill PF-1 of scheme 7, copied from fee bills 11 and 12. */
    private static final String FEE = q(", 'cad_planfeebill': [{'id': 500, 'billno': 'PF-1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
            + " 'period': {'id': 202602}, 'srcbilltype': 'cad_mfgfeebill', 'srcbillid': '11@12'}]");
    /** Audited fee bill 11 of center 41 in 2026-02. */
    private static final String MFG = q(", 'cad_mfgfeebill': [{'id': 11, 'billno': 'MF-11', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': 202602},"
            + " 'costcenter': {'id': 41}, 'allocmold': 'B', 'expenseitem': {'id': 90}, 'totalamount': 300, 'manuorg': {'id': 300}, 'billstatus': 'C'}]");

    @Test
    void billOpensWithTheFilterValues() {
        // The opened bill takes org 100, account 10, period 202602 and scheme 7 from the list's
        // default filter, while costcenter and manuorg go through as empty strings because LIST
        // has no such columns.
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_planfeebill {\"org\":\"100\",\"costaccount\":\"10\",\"costcenter\":\"\",\"manuorg\":\"\","
                + "\"period\":\"202602\",\"planscheme\":\"7\"}");
    }

    @Test
    void listShowsTheAccountsPeriodTypeAndPermittedFactories() {
        // With base(true, "1", "0") and the SIX columns, the filter also requires periodtype 1 and
        // limits manuorg to 300 or 0, and billno is fixed and sorted descending.
        expect(scenario(base(true, "1", "0"), list("cad_planfeebill", "PlanFeeBillListPlugin", SIX), "[]"), "fixed billno = true",
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; period.periodtype = 1; manuorg in (300,0)",
                "order billno desc");
    }

    @Test
    void deletingAnAllocatedBillAsksFirst() {
        // The cad_planbasicalloc row points back to bill 500 through srcbillentry.srcbill, which
        // is what makes PF-1 count as allocated.
        String allocated = base() + FEE + q(", 'cad_planbasicalloc': [{'id': 600, 'srcbillentry': [{'srcbill': 500}]}]");
        // The first delete is cancelled while a confirmation naming PF-1 is shown, and after the
        // Yes answer the list reports 0 rows.
        expect(scenario(allocated, LIST, "[['select', [500]], ['op', 'delete'], ['answer', 'Yes']]"), "cancelled delete",
                "confirm(delete): 归集单PF-1已经生成了分配单，删除需要重新进行费用分配，确认删除？", "rows 0");
        // Moving the bill to 202604 takes it out of the 202602 period the list runs on, so the
        // delete is refused with an error and cancelled, with no confirmation step.
        expect(scenario(base() + FEE.replace("202602", "202604"), LIST, "[['select', [500]], ['op', 'delete']]"),
                "error: 不能删除非启用期间的计划费用归集单", "cancelled delete");
    }

    @Test
    void sourceBillsOpenPerType() {
        // srcbillid "11@12" is split on "@" into keys 11 and 12, which open as a list of the
        // srcbilltype entity with both filter panels hidden.
        expect(scenario(base() + FEE, LIST, "[['select', [500]], ['op', 'searchup']]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false} list cad_mfgfeebill pks [11, 12]");
        // An empty srcbillid gives a tip and opens no form.
        expect(scenario(base() + FEE.replace("11@12", ""), LIST, "[['select', [500]], ['op', 'searchup']]"), "tip: 该计划费用归集没有来源单据。");
    }

    @Test
    void importCopiesTheAccountsFeeBillsOfItsPeriodIntoTheScheme() {
        // Importing with no explicit search copies the one audited fee bill 11 of account 10 in
        // 202602 into a new plan fee bill.
        List<String> lines = expect(scenario(base() + MFG, LIST, "[['op', 'sysimport'], ['close', 'importResult']]"),
                "success: 成功引入1张计划费用归集单。");
        // Center, allocation mode, expense item, amount and manuorg come from fee bill 11, and
        // scheme 7 comes from the list filter.
        host.Scenario.contains(lines, "\"costcenter\":41,\"allocmold\":\"B\",\"expenseitem\":90,\"totalamount\":300,\"manuorg\":300,\"planscheme\":7");
        // Variant for the multi-factory case: cost center 41 becomes 40 and the fee bill loses its
        // own manuorg.
        String factory = MFG.replace("\"id\": 41", "\"id\": 40").replace("\"manuorg\": {\"id\": 300}, ", "");
        lines = expect(scenario(base(true, "1", "0") + factory, list("cad_planfeebill", "PlanFeeBillListPlugin", SIX),
                "[['search', {'org.id': ['100'], 'costaccount.id': '10', 'manuorg.id': ['300'], 'planscheme.id': '7', 'period.id': '202602'}],"
                + " ['op', 'sysimport'], ['close', 'importResult']]"), "success: 成功引入1张计划费用归集单。");
        // The imported bill still carries manuorg 300, the factory given in the search, even
        // though the source fee bill has none.
        host.Scenario.contains(lines, "\"costcenter\":40,\"allocmold\":\"B\",\"expenseitem\":90,\"totalamount\":300,\"manuorg\":300");
        // A second enabled, initialised account 11 for org 100 means import first opens
        // sca_matallocimport for org 100, and the scripted close returns account 10 and period
        // 202602 before the result.
        String two = base().replace("\"isinit\": true}]", "\"isinit\": true}, {\"costaccount\": {\"id\": 11}, \"isenabled\": true, \"isinit\": true}]")
                .replace("\"cal_bd_costaccount\": [", q("'cal_bd_costaccount': [{'id': 11, 'number': 'CA2', 'calorg': {'id': 100}, 'enable': true}, ")) + MFG;
        expect(scenario(two, LIST, "[['op', 'sysimport'], ['close', 'form', [{'org': {'id': 100}, 'costaccount': {'id': 10}, 'currentperiod': {'id': 202602}}]],"
                + " ['close', 'importResult']]"), "open sca_matallocimport {\"org\":[100]}", "success: 成功引入1张计划费用归集单。");
        // Rewriting the billstatus that follows manuorg 300 in the base data to "A", and renaming
        // the old key, stops the import with a tip before anything is imported.
        expect(scenario(base(true, "1", "0").replace("\"manuorg\": {\"id\": 300}, \"billstatus\"", "\"manuorg\": {\"id\": 300}, \"billstatus\": \"A\", \"x\""),
                list("cad_planfeebill", "PlanFeeBillListPlugin", SIX), "[['op', 'sysimport']]"), "tip: 当前核算组织下未维护成本中心与生产组织对应关系!");
        // With no current period in the base data, the import step leaves the form data empty.
        expect(scenario(base().replace(" \"currentperiod\": {\"id\": 202602},", ""), LIST, "[['op', 'sysimport'], ['print']]"), "data {}");
    }
}
