/*
 * Tests the plan basic allocation list plug-in: default filters, import from plan fee bills,
 * allocation, confirm and unconfirm by period or by selection, the period-picker flows and the
 * allocation report. basic always prepends base() to the extra data, and bills wraps bill
 * fragments into the cad_planbasicalloc member, leading comma included.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.ALL_PERIODS;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.MARCH;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.fee;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.list;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.picked;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanBasicAllocListPluginTest {
    private static String basic(String context, String data, String steps) {
        return scenario(context, base() + data, list("cad_planbasicalloc", "PlanBasicAllocListPlugin"), steps);
    }

    private static String basic(String data, String steps) {
        return basic("{'user': 1, 'org': 100}", data, steps);
    }

    private static String bills(String... bills) {
        return ", \"cad_planbasicalloc\": [" + String.join(",", bills) + "]";
    }

    @Test
    void listShowsTheAppsBillsByPeriod() {
        // The period filter starts at period 2, the scheme's start period.
        expect(basic("", "[]"), "columns [billno]", "order period desc,billno asc",
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'");
    }

    @Test
    void importSkipsPeriodsWithOpenAuxBillsOrConfirmedBills() {
        // Fee bill 500 (mold C, period 3) yields one new bill for scheme 7 and center 40 with
        // source 500.
        has(expect(basic(", " + fee("C") + bills(bill(801, "B0", 2, "A", "")), "[" + MARCH + ", ['op', 'importcollc'], ['close', 'importResult']]"),
                "message: 2026-03成功生成1张单据。\r\n"), "saved cad_planbasicalloc", "\"planscheme\":7,\"costcenter\":40", "\"srcbill\":500");
        // Period 2 is blocked by aux bill 700, still in status B, and period 3 by confirmed bill
        // 800, so the operation is cancelled.
        expect(basic(", \"cad_planauxprodalloc\": [" + bill(700, "X1", 2, "B", "") + "]" + bills(bill(800, "B1", 3, "C", "")),
                        "[" + ALL_PERIODS + ", ['op', 'importcollc']]"), "tip: 2026-02对应的辅助生产分配单未全部确认，请进行处理",
                "tip: 2026-03引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "cancelled importcollc");
        // The cache key is scheme id 7 followed by planbasicImport, so the lock stops the import
        // and bill 801 is not deleted.
        absent(expect(basic("{'user': 1, 'org': 100, 'cache': {'7planbasicImport': 'x'}}", bills(bill(801, "B0", 2, "A", "")), "[['op', 'importcollc']]"),
                "error: 当前计划方案正在执行相同的操作，请稍后再试。"), "deleted cad_planbasicalloc [801]");
    }

    @Test
    void allocationSplitsTheUnallocatedBillsOfThePeriods() {
        // The first run moves bill 800 to B with 75, three quarters of 100 by qty 3 to 1; the
        // second run finds nothing left to allocate.
        has(expect(basic(bills(bill(800, "B1", 3, "A", "")), "[" + MARCH + ", ['op', 'allocation'], ['close', 'allocResult'], ['op', 'allocation']]"),
                "success: 分配成功", "tip: 所选期间未找到未分配的单据。"), "saved cad_planbasicalloc 800", "\"allocstatus\":\"B\"", "\"amount\":\"75\"");
    }

    @Test
    void confirmTakesTheAllocatedBillsOfThePeriods() {
        has(expect(basic(bills(bill(800, "B1", 3, "B", "")), "[" + MARCH + ", ['op', 'op_confirm'], ['close', 'confirmResult'], ['op', 'op_confirm']]"),
                "success: “确认”操作成功", "tip: 所选期间未找到已分配的单据。"), "saved cad_planbasicalloc 800", "\"allocstatus\":\"C\"");
    }

    @Test
    void unconfirmTakesTheSelectionOrTheConfirmedBills() {
        // The first unconfirm takes the selected bill 801. With the selection cleared and period 3
        // searched, the second takes confirmed bill 800, and the third finds none.
        List<String> lines = expect(basic(bills(bill(800, "B1", 3, "C", ""), bill(801, "B2", 2, "C", "")), "[['select', [801]], ['op',"
                + " 'op_unconfirm'], ['select', []], " + MARCH + ", ['op', 'op_unconfirm'], ['op', 'op_unconfirm']]"), "tip: 所选期间未找到已确认的单据。");
        has(lines, "saved cad_planbasicalloc 801", "\"allocstatus\":\"B\"");
        has(lines, "saved cad_planbasicalloc 800", "\"allocstatus\":\"B\"");
    }

    @Test
    void pickedPeriodsRunTheSameFlowsAndTheReportOpensForTheScheme() {
        // Each picker close returns one period row: allocate period 3, confirm period 2, unconfirm
        // and import period 4, then open the report.
        String steps = "[['close', 'allocselect', " + picked(3) + "], ['close', 'confirmselect', " + picked(2) + "], ['close', 'unconfirmselect', "
                + picked(4) + "], ['close', 'importselect', " + picked(4) + "], ['op', 'allocreport']]";
        // Bill 801 in period 2 is allocated, so the confirm step turns it to C, while period 4 has
        // no confirmed bills to unconfirm.
        has(expect(basic(bills(bill(800, "B1", 3, "A", ""), bill(801, "B2", 2, "B", "")), steps), "tip: 所选期间未找到已确认的单据。",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"7\",\"orgId\":\"100\",\"accountId\":\"10\","
                        + "\"isplandata\":true,\"planscheme\":\"7\"} caption 计划分配报告 list cad_allocreport"),
                "saved cad_planbasicalloc 801", "\"allocstatus\":\"C\"");
    }
}
