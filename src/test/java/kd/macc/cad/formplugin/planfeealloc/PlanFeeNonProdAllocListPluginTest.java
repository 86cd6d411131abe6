/*
 * Drives the non-production plan allocation list through the same scripted flows as the auxiliary
 * list: default filter, import from fee data, allocation, confirm, unconfirm and the report. For
 * unconfirm, both confirmed auxiliary bills and confirmed basic bills downstream block a period.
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

class PlanFeeNonProdAllocListPluginTest {
    /**
     * Every case runs on base data plus the given tables, in the list opened for
     * cad_plannonprodalloc.
     */
    private static String non(String data, String steps) {
        return scenario(base() + data, list("cad_plannonprodalloc", "PlanFeeNonProdAllocListPlugin"), steps);
    }

    private static String bills(String... bills) {
        return ", \"cad_plannonprodalloc\": [" + String.join(",", bills) + "]";
    }

    @Test
    void listShowsTheAppsBillsByPeriod() {
        expect(non("", "[]"), "order period desc,billno asc",
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'");
    }

    @Test
    void importReplacesTheBillsOfPeriodsWithoutConfirmedOnes() {
        // Fee data "A", confirmed bill 700 in 2026-02, allocated bill 701 in 2026-03, and an
        // unallocated downstream aux bill 800.
        String data = ", " + fee("A") + bills(bill(700, "N1", 2, "C", ""), bill(701, "N0", 3, "B", ""))
                + ", \"cad_planauxprodalloc\": [" + bill(800, "X1", 3, "A", "") + "]";
        // 2026-02 is refused because of bill 700. In 2026-03, bill 701 and aux bill 800 are
        // deleted, and one bill for scheme 7 from source 500 is saved.
        has(expect(non(data, "[" + ALL_PERIODS + ", ['op', 'importcollc'], ['close', 'importResult']]"), "deleted cad_plannonprodalloc [701]",
                "deleted cad_planauxprodalloc [800]", "tip: 2026-02引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。",
                "message: 2026-03成功生成1张单据。\r\n"), "saved cad_plannonprodalloc", "\"planscheme\":7", "\"srcbill\":500");
        // With scheme 7's import cache key present, import ends with the busy error and bill 701
        // stays.
        absent(expect(scenario("{'user': 1, 'org': 100, 'cache': {'7plannonImport': 'x'}}", base() + data, list("cad_plannonprodalloc",
                "PlanFeeNonProdAllocListPlugin"), "[" + ALL_PERIODS + ", ['op', 'importcollc']]"), "error: 当前计划方案正在执行相同的操作，请稍后再试。"),
                "deleted cad_plannonprodalloc [701]");
    }

    @Test
    void allocationTakesThePeriodsOrTheSelection() {
        // The March query allocates 700, and the repeat finds nothing unallocated. Selecting 701
        // of 2026-02 then allocates it as well.
        List<String> lines = expect(non(bills(bill(700, "N1", 3, "A", ""), bill(701, "N2", 2, "A", "")), "[" + MARCH
                + ", ['op', 'allocation'], ['close', 'allocResult'], ['op', 'allocation'], ['select', [701]], ['op', 'allocation']]"),
                "success: 分配成功", "tip: 所选期间未找到未分配的单据。", "op allocation");
        has(lines, "saved cad_plannonprodalloc 700", "\"allocstatus\":\"B\"");
        has(lines, "saved cad_plannonprodalloc 701", "\"allocstatus\":\"B\"");
    }

    @Test
    void confirmTakesThePeriodsOrTheSelection() {
        // The period confirm handles 700, the selection handles 701, and closing the result shows
        // success.
        List<String> lines = expect(non(bills(bill(700, "N1", 3, "B", ""), bill(701, "N2", 2, "B", "")),
                "[" + MARCH + ", ['op', 'op_confirm'], ['select', [701]], ['op', 'op_confirm'], ['close', 'confirmResult']]"), "success: “确认”操作成功");
        has(lines, "saved cad_plannonprodalloc 700", "\"allocstatus\":\"C\"");
        has(lines, "saved cad_plannonprodalloc 701", "\"allocstatus\":\"C\"");
    }

    @Test
    void unconfirmSkipsPeriodsWithConfirmedDownstreamBills() {
        // The scheme's end period moves to 202604, so bill 702 of 2026-04 is in range. Downstream,
        // an aux bill is confirmed in 2026-02 and a basic bill in 2026-03.
        String data = base().replace("\"endperiod\": {\"id\": 202603}", "\"endperiod\": {\"id\": 202604}")
                + bills(bill(700, "N1", 3, "C", ""), bill(701, "N2", 2, "C", ""), bill(702, "N3", 4, "C", ""))
                + ", \"cad_planauxprodalloc\": [" + bill(800, "X1", 2, "C", "") + "], \"cad_planbasicalloc\": [" + bill(801, "B1", 3, "C", "") + "]";
        // The first two periods are each refused with the tip naming their downstream bill, and
        // only 702 goes back to B.
        has(expect(scenario(data, list("cad_plannonprodalloc", "PlanFeeNonProdAllocListPlugin"),
                        "[" + ALL_PERIODS + ", ['op', 'op_unconfirm'], ['close', 'unconfirmResult']]"),
                "tip: 2026-02反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "tip: 2026-03反确认失败。下游基本生产分配单已经确认，不允许反确认。",
                "success: “反确认”操作成功"), "saved cad_plannonprodalloc 702", "\"allocstatus\":\"B\"");
    }

    @Test
    void pickedPeriodsRunTheSameFlowsAndTheReportOpensForTheScheme() {
        // Closes the four period dialogs with periods from picked, then opens the allocation
        // report.
        String steps = "[['close', 'allocselect', " + picked(3) + "], ['close', 'confirmselect', " + picked(2) + "], ['close', 'unconfirmselect', "
                + picked(4) + "], ['close', 'importselect', " + picked(3) + "], ['op', 'allocreport']]";
        // Bill 700 is allocated and then deleted by the import pick, and 701 is confirmed. The
        // unconfirm pick finds nothing confirmed, and the report opens for task 5.
        List<String> lines = expect(non(bills(bill(700, "N1", 3, "A", ""), bill(701, "N2", 2, "B", "")), steps),
                "tip: 所选期间未找到已确认的单据。", "deleted cad_plannonprodalloc [700]",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"5\",\"orgId\":\"100\",\"accountId\":\"10\","
                        + "\"isplandata\":true,\"planscheme\":\"7\"} caption 计划分配报告 list cad_allocreport");
        has(lines, "saved cad_plannonprodalloc 700", "\"allocstatus\":\"B\"");
        has(lines, "saved cad_plannonprodalloc 701", "\"allocstatus\":\"C\"");
    }
}
