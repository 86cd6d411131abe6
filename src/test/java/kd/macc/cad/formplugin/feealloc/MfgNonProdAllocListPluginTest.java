/*
 * Exercises the non-production allocation list plugin: filters, import from fee bills, unconfirm
 * guards, allocation and vouchers. non() opens the cad_nonprodalloc list for sca. bills() wraps
 * bill JSON under any entity name, so a test can place downstream auxiliary, basic and cost-center
 * bills.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.list;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgNonProdAllocListPluginTest {
    private static String non(String data, String steps) {
        return scenario(base(false) + data, list("cad_nonprodalloc", "MfgNonProdAllocListPlugin", "sca", "[\"billno\"]"), steps);
    }

    private static String bills(String entity, String... bills) {
        return ", \"" + entity + "\": [" + String.join(",", bills) + "]";
    }

    @Test
    void listShowsBillsOfTheAppByPeriod() {
        expect(non("", "[]"), "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; appnum = 'sca'", "order period desc,billno asc");
    }

    @Test
    void importReplacesUnconfirmedBillsAndTheirDownstreamBills() {
        // Audited fee bill 520 with allocmold A, cost center 42 and an 80 total is the source that
        // the import turns into the new non-production bill.
        String fee = ", \"cad_mfgfeebill\": [{\"id\": 520, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603},"
                + " \"appnum\": \"sca\", \"allocmold\": \"A\", \"billstatus\": \"C\", \"costcenter\": {\"id\": 42}, \"expenseitem\": {\"id\": 92}, \"totalamount\": 80}]";
        // The import deletes unconfirmed bill 720 and downstream basic bill 800 before saving the
        // new bill with cost center 42 and amount 80. The message says downstream bills must be
        // imported again.
        has(expect(non(fee + bills("cad_nonprodalloc", bill(720, "N1", 3, "B", "")) + bills("cad_basicalloc", bill(800, "B1", 3, "B", "")),
                        "[[\"op\", \"importcollc\"], [\"close\", \"importResult\"]]"),
                "deleted cad_nonprodalloc [720]", "deleted cad_basicalloc [800]", "success: 成功生成1张单据，下游分配单需要重新引入。"),
                "saved cad_nonprodalloc", "\"costcenter\":42", "\"amount\":\"80\"");
        // Two imports per scenario. A voucher on the bill, a voucher on a downstream auxiliary
        // bill, or a confirmed (C) bill each refuse re-import.
        String two = "[[\"op\", \"importcollc\"], [\"op\", \"importcollc\"]]";
        expect(non(bills("cad_nonprodalloc", bill(720, "N1", 3, "B", ", \"isvoucher\": true")), two),
                "tip: 分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        expect(non(bills("cad_nonprodalloc", bill(720, "N1", 3, "B", "")) + bills("cad_auxprodalloc", bill(700, "X1", 3, "B", ", \"isvoucher\": true")), two),
                "tip: 下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        expect(non(bills("cad_nonprodalloc", bill(720, "N1", 3, "C", "")), two), "tip: 数据导入失败，当前分配单需要全部反确认，才能重新导入数据。");
    }

    /**
     * A confirmed bill in any of the three downstream stages refuses unconfirm with a
     * stage-specific tip. An unconfirmed downstream basic bill leads to the confirm prompt, and
     * Yes reruns unconfirm with do_unconfirm set.
     */
    @Test
    void unconfirmIsGuardedByDownstreamBills() {
        String unconfirm = "[[\"op\", \"op_unconfirm\"]]";
        expect(non(bills("cad_auxprodalloc", bill(700, "X1", 3, "C", "")), unconfirm), "tip: 反确认失败，下游辅助生产分配单已经确认，不允许反确认。");
        expect(non(bills("cad_basicalloc", bill(800, "B1", 3, "C", "")), unconfirm), "tip: 反确认失败，下游基本生产分配单已经确认，不允许反确认。");
        expect(non(bills("cad_mfgfeeallocco", bill(810, "C1", 3, "C", "")), unconfirm), "tip: 反确认失败，下游成本中心内分配单已经确认，不允许反确认。");
        expect(non(bills("cad_basicalloc", bill(800, "B1", 3, "B", "")), "[[\"op\", \"op_unconfirm\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_unconfirm): 反确认会删除下游分配单，请确认是否执行“反确认”操作。", "option op_unconfirm {do_unconfirm=true}", "op op_unconfirm");
    }

    @Test
    void allocationOfSelectedBills() {
        // Allocation of a bill with one target saves an allocation report with taskname 1. After
        // the result closes, allocation is run a second time in the same scenario.
        has(expect(non(bills("cad_nonprodalloc", bill(720, "N1", 3, "A", ", \"entryentity\": [{\"costcenter\": {\"id\": 40}, \"qty\": 1}]")),
                        "[[\"select\", [720]], [\"op\", \"allocation\"], [\"close\", \"allocResult\"], [\"op\", \"allocation\"]]"),
                "success: 分配成功"), "saved cad_allocreport", "\"taskname\":\"1\"");
    }

    @Test
    void vouchersOnlyForTheCurrentPeriodAndReportOfTaskOne() {
        // Bill 720 is built with period 2 and lies outside the current period, so the voucher is
        // refused. The report opens with taskname 1.
        expect(non(bills("cad_nonprodalloc", bill(720, "N1", 2, "C", "")), "[[\"select\", [720]], [\"op\", \"generatevoucher\"], [\"op\", \"allocreport\"]]"),
                "tip: 生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"1\",\"orgId\":\"100\",\"accountId\":\"10\"} list cad_allocreport");
    }
}
