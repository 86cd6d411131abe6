/*
 * Checks the plan fee bill form. Lookups follow org, cost account, factory, allocation type and
 * scheme, and a new bill takes the list's values and its center's allocation type. Key fields lock
 * when the bill has a source or an allocation uses it, and dependent fields clear on change.
 * Multi-factory data makes the factory required on save.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.contains;
import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanFeeBillEditPluginTest {
    private static final String FORM = "'refs': {'org': 'bos_org', 'costaccount': 'cal_bd_costaccount', 'costcenter': 'bos_costcenter', 'manuorg': 'bos_org',"
            + " 'planscheme': 'cad_planscheme', 'period': 'bd_period'}, 'controls': {'costcenter': 'BasedataEdit', 'costaccount': 'BasedataEdit',"
            + " 'manuorg': 'BasedataEdit', 'expenseitem': 'BasedataEdit', 'period': 'BasedataEdit', 'planscheme': 'BasedataEdit'}";
    private static final String SAVED = bill("cad_planfeebill", "PlanFeeBillEditPlugin", FORM + ", 'pk': 500");
    /**
     * A new bill whose header comes from the list's parameters, period 202603 included.
     */
    private static final String NEW = bill("cad_planfeebill", "PlanFeeBillEditPlugin", FORM + ", 'status': 'ADDNEW',"
            + " 'params': {'org': '100', 'costcenter': '40', 'costaccount': '10', 'manuorg': '300', 'planscheme': '7', 'period': '202603'}, 'values': {'id': 0}");

    /** Plan fee bill 500 of scheme 7 (allocation type as given), with the more fields. */
    private static String fee(String allocMold, String more) {
        return q(", 'cad_planfeebill': [{'id': 500, 'billno': 'PF-1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
                + " 'period': {'id': 202602}, 'allocmold': '" + allocMold + "', 'billstatus': 'C'" + more + "}]");
    }

    @Test
    void lookupsFollowOrgFactoryAllocationTypeAndScheme() {
        // Centers follow org 100, must be enabled and of status C, and leave out org duties 4 and
        // 5. Accounts and factories are limited to 10 and 300, and expense items to leaf items.
        expect(scenario(base() + fee("A", ""), SAVED, "[['f7', 'costcenter'], ['f7', 'costaccount'], ['f7', 'manuorg'], ['f7', 'expenseitem'],"
                        + " ['f7', 'period'], ['f7', 'planscheme']]"),
                "f7 costcenter filter accountorg = 100; status = 'C'; enable = true; orgduty.number not in ('4','5')",
                "f7 costaccount filter id in (10)", "f7 manuorg filter id in (300)", "f7 expenseitem filter isleaf = true",
                "f7 period filter id in (202602,202603)", "f7 planscheme filter costaccount = 10");
        // With the multi-factory data of base(true, "1", "0"), the factory must come before
        // centers. With a factory but no allocation type, the filter matches no duty and the
        // lookup returns no rows.
        expect(scenario(base(true, "1", "0") + fee("", ""), SAVED, "[['f7', 'costcenter']]"), "tip: 请先填充生产组织", "cancelled f7 costcenter");
        expect(scenario(base(true, "1", "0") + fee("", ", 'manuorg': {'id': 300}"), SAVED, "[['f7', 'costcenter', 'bos_costcenter']]"),
                "tip: 请先选择分配类型", "f7 costcenter filter id in (40); status = 'C'; enable = true; orgduty.number = '-1'", "f7 rows []");
    }

    @Test
    void newBillTakesTheListsValuesAndTheCentersAllocationType() {
        // Without multi-factory data the factory and the new button are hidden. The bill gets
        // center 40's allocation type C, currency 1 and bizdate 2026-03-28 for period 202603.
        expect(scenario(base(), NEW, "[['print']]"), "visible bar_new = false", "visible manuorg = false", "data {\"id\":0,\"sourcetype\":\"NEW\",\"srcbillnum\":\" \","
                + "\"srcbillid\":\" \",\"org\":100,\"costaccount\":10,\"currency\":1,\"planscheme\":7,\"appnum\":\"sca\",\"costcenter\":40,\"allocmold\":\"C\","
                + "\"period\":202603,\"bizdate\":\"2026-03-28 00:00:00\"}");
        has(expect(scenario(base(true, "1", "0"), NEW, "[['print']]")), "data", "\"manuorg\":300,\"costcenter\":40,\"allocmold\":\"C\"");
    }

    @Test
    void keyFieldsLockForImportedOrAllocatedBills() {
        // A source bill id locks the number, account, total, org and currency.
        expect(scenario(base() + fee("A", ", 'srcbillid': '11'"), SAVED, "[]"), "enable billno = false", "enable costaccount = false", "enable totalamount = false",
                "enable org = false", "enable currency = false");
        // A basic allocation that lists bill 500 as its source locks the center, while copying
        // unlocks center and account.
        expect(scenario(base() + fee("A", "") + q(", 'cad_planbasicalloc': [{'id': 600, 'srcbillentry': [{'srcbill': 500, 'type': 'A'}]}]"), SAVED, "[]"),
                "enable costcenter = false");
        expect(scenario(base() + fee("A", ""), SAVED, "[['op', 'copy']]"), "enable costcenter = true", "enable costaccount = true");
    }

    @Test
    void changesClearWhatDependsOnThem() {
        // The bill starts without a cost account and with center 41.
        String noAccount = fee("A", ", 'costcenter': {'id': 41}").replace("\"costaccount\": {\"id\": 10}, ", "");
        // Allocation type B clears center 41 and makes it required. Account 10 brings currency 1,
        // and the scheme is set after it without clearing the rest.
        expect(scenario(base() + noAccount, SAVED, "[['set', 'allocmold', 'B'], ['set', 'costaccount', 10], ['print'], ['set', 'planscheme', 7], ['print']]"),
                "mustinput costcenter = true", "data {\"id\":500,\"billno\":\"PF-1\",\"org\":100,\"allocmold\":\"B\",\"billstatus\":\"C\",\"costaccount\":10,\"currency\":1}",
                "data {\"id\":500,\"billno\":\"PF-1\",\"org\":100,\"planscheme\":7,\"allocmold\":\"B\",\"billstatus\":\"C\",\"costaccount\":10,\"currency\":1}");
    }

    @Test
    void multiFactorySaveNeedsTheFactory() {
        // With multi-factory data and no factory the save is cancelled; without that data the save
        // shows new and searchup.
        expect(scenario(base(true, "1", "0") + fee("A", ""), SAVED, "[['op', 'save']]"), "tip: 多工厂已启用，生产组织必录！", "cancelled save");
        expect(scenario(base() + fee("A", ""), SAVED, "[['op', 'save']]"), "visible bar_new,searchup = true");
    }

    @Test
    void sourceBillsOpenPerType() {
        // Source ids 11@12 open a list of cad_mfgfeebill on keys 11 and 12 with both filter panels
        // hidden.
        expect(scenario(base() + fee("A", ", 'srcbilltype': 'cad_mfgfeebill', 'srcbillid': '11@12'"), SAVED, "[['op', 'searchup']]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false} list cad_mfgfeebill pks [11, 12]");
        expect(scenario(base() + fee("A", ""), SAVED, "[['op', 'searchup']]"), "tip: 该计划费用归集没有来源单据。");
    }

    @Test
    void confirmedDeleteUnauditsTheBill() {
        // Answering Yes to delete unaudits the bill and reports success.
        expect(scenario(base() + fee("A", ""), SAVED, "[['answer', 'Yes', 'delete']]"), "success: 反审核成功。");
    }

    @Test
    void importedRowsAreManualOfTheApp() {
        expect(scenario(base() + fee("A", ""), SAVED, "[['import', {'billno': 'F1'}]]"),
                "import accepted {\"billno\":\"F1\",\"sourcetype\":\"NEW\",\"appnum\":\"sca\"}");
    }
}
