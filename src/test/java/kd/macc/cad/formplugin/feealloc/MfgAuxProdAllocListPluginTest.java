/*
 * Tests the aux production allocation list plug-in. It covers the default filter and order, the
 * import of fee bills and confirmed non-production allocations, confirm and unconfirm with their
 * downstream checks, allocation of selected or all bills, and the voucher and report actions.
 * bills builds the cad_auxprodalloc array that is appended to base.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.list;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgAuxProdAllocListPluginTest {
    private static String aux(String data, String steps) {
        return scenario(base(false) + data, list("cad_auxprodalloc", "MfgAuxProdAllocListPlugin", "sca", "[\"billno\"]"), steps);
    }

    private static String bills(String... bills) {
        return ", \"cad_auxprodalloc\": [" + String.join(",", bills) + "]";
    }

    @Test
    void listShowsBillsOfTheAppByPeriod() {
        // Opening filters on current period 202603 and app sca, and orders by period descending
        // and then by billno.
        expect(aux("", "[]"), "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; appnum = 'sca'", "order period desc,billno asc");
    }

    @Test
    void importTakesAuxFeesAndConfirmedNonProductionAmounts() {
        // Fee bill 510 gives 60 on aux center 41 with allocmold B. Confirmed non-production bill
        // 720 puts 30 on center 41 and 30 on center 40.
        String fee = ", \"cad_mfgfeebill\": [{\"id\": 510, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603},"
                + " \"appnum\": \"sca\", \"allocmold\": \"B\", \"billstatus\": \"C\", \"costcenter\": {\"id\": 41}, \"expenseitem\": {\"id\": 91}, \"totalamount\": 60}],"
                + " \"cad_nonprodalloc\": [" + bill(720, "N1", 3, "C", ", \"expenseitem\": {\"id\": 91}, \"entryentity\": [{\"costcenter\": {\"id\": 41},"
                + " \"amount\": 30}, {\"costcenter\": {\"id\": 40}, \"amount\": 30}]") + "]";
        // Old bill 706 is deleted and one new bill is saved for center 41 with amount 90, which is
        // the fee's 60 plus 30 from bill 720; bill 720 shows as a seq 2 row of type B.
        has(expect(aux(fee + bills(bill(706, "X6", 3, "B", "")), "[[\"op\", \"importcollc\"], [\"close\", \"importResult\"]]"),
                        "deleted cad_auxprodalloc [706]", "success: 成功生成1张单据，下游分配单需要重新引入。"),
                "saved cad_auxprodalloc", "\"costcenter\":41", "\"amount\":\"90\"", "{\"seq\":2,\"srcbill\":720,\"type\":\"B\",\"amount\":\"30\"");
        String two = "[[\"op\", \"importcollc\"], [\"op\", \"importcollc\"]]";
        // A bill that already has a voucher blocks re-import.
        expect(aux(bills(bill(706, "X6", 3, "B", ", \"isvoucher\": true")), two), "tip: 分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        // A voucher on downstream basic bill 800 also blocks re-import.
        expect(aux(bills(bill(706, "X6", 3, "B", "")) + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", ", \"isvoucher\": true") + "]", two),
                "tip: 下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        // A confirmed bill has to be unconfirmed before an import is allowed.
        expect(aux(bills(bill(706, "X6", 3, "C", "")), two), "tip: 导入失败：当前分配单需要全部反确认，才能重新导入数据，请先进行反确认操作。");
    }

    @Test
    void unconfirmIsGuardedByDownstreamBills() {
        // A confirmed downstream basic allocation bill blocks unconfirm.
        expect(aux(bills(bill(706, "X6", 3, "C", "")) + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", "") + "]", "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 反确认失败：下游基本生产分配单已经确认，不允许反确认。");
        // A confirmed cost center allocation bill 810 blocks unconfirm as well.
        expect(aux(bills(bill(706, "X6", 3, "C", "")) + ", \"cad_mfgfeeallocco\": [" + bill(810, "C1", 3, "C", "") + "]", "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 反确认失败：下游成本中心内分配单已经确认，不允许反确认。");
        // With downstream bill 800 not confirmed, the user is asked and answers Yes. Bill 707 in
        // status B is reported as not confirmed, while bill 706 is saved back to B.
        has(expect(aux(bills(bill(706, "X6", 3, "C", ""), bill(707, "X7", 3, "B", "")) + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", "") + "]",
                        "[[\"select\", [706, 707]], [\"op\", \"op_unconfirm\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_unconfirm): 反确认会删除下游分配单，请确认是否执行“反确认”操作。", "error: 单据X7不是已确认状态，不能反确认。"),
                "saved cad_auxprodalloc 706", "\"allocstatus\":\"B\"");
    }

    @Test
    void confirmConfirmsAllocatedBills() {
        // Confirming allocated bill 706 sets both allocstatus and billstatus to C.
        has(expect(aux(bills(bill(706, "X6", 3, "B", "")), "[[\"select\", [706]], [\"op\", \"op_confirm\"]]"), "success: “确认”成功。"),
                "saved cad_auxprodalloc 706", "\"allocstatus\":\"C\",\"billstatus\":\"C\"");
        // A bill in A and a bill already in C are both rejected, and they are listed in one
        // message with CRLF line endings.
        expect(aux(bills(bill(706, "X6", 3, "A", ""), bill(707, "X7", 3, "C", "")), "[[\"select\", [706, 707]], [\"op\", \"op_confirm\"]]"),
                "message: 单据X6不是已分配状态，不能确认。\r\n单据X7不是已分配状态，不能确认。\r\n");
    }

    @Test
    void allocationOfSelectedOrAllUnconfirmedBills() {
        // Bill 700 is unallocated and has one entry; bill 702 is confirmed.
        String data = bills(bill(700, "X1", 3, "A", ", \"entryentity\": [{\"costcenter\": {\"id\": 40}, \"qty\": 1}]"), bill(702, "X3", 3, "C", ""));
        // With no selection, the allocation saves 700 as B. Selecting 702 alone gives the error
        // that it is confirmed.
        has(expect(aux(data, "[[\"op\", \"allocation\"], [\"close\", \"allocResult\"], [\"select\", [702]], [\"op\", \"allocation\"],"
                        + " [\"close\", \"allocResult\"]]"), "success: 分配成功", "error: 单据X3已确认，不允许分配。"),
                "saved cad_auxprodalloc 700", "\"allocstatus\":\"B\"");
        // With no bills loaded, allocation asks for a query first.
        expect(aux("", "[[\"op\", \"allocation\"]]"), "tip: 分配操作前，请先按条件查询出数据。");
        // After a search on period 202602, which is not current, allocation is refused.
        expect(aux(bills(bill(705, "X5", 2, "A", "")), "[[\"search\", {\"org.id\": \"100\", \"costaccount.id\": \"10\", \"period.id\": \"202602\"}],"
                        + " [\"op\", \"allocation\"], [\"op\", \"allocation\"]]"),
                "tip: 操作失败，不允许对非当前期间数据进行操作。");
    }

    @Test
    void vouchersOnlyForTheCurrentPeriodAndReportOfTaskTwo() {
        // Bill 706 of period 202602 cannot get a voucher. allocreport opens the cad_allocreport
        // list with taskname 2, the current org and account, and the filter panels hidden.
        expect(aux(bills(bill(706, "X6", 2, "C", "")), "[[\"select\", [706]], [\"op\", \"generatevoucher\"], [\"op\", \"allocreport\"]]"),
                "tip: 生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"2\",\"orgId\":\"100\",\"accountId\":\"10\"} list cad_allocreport");
    }
}
