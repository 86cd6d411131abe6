/*
 * Drives the auxiliary-production plan allocation list through scripted steps and checks the
 * printed lines. It covers the default filter and order, import from fee data, allocation,
 * confirm, unconfirm and the allocation report. Runs scoped by period start with ALL_PERIODS or
 * MARCH. Runs on a selection add a select step. expect checks that the named lines appear, and has
 * checks that a printed line carries the given fragments.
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

class PlanFeeAuxProdAllocListPluginTest {
    /**
     * Every case runs on base data plus the given tables, in the list opened for
     * cad_planauxprodalloc.
     */
    private static String aux(String data, String steps) {
        return scenario(base() + data, list("cad_planauxprodalloc", "PlanFeeAuxProdAllocListPlugin"), steps);
    }

    /**
     * Joins bill objects into a cad_planauxprodalloc table fragment, meant to follow base().
     */
    private static String bills(String... bills) {
        return ", \"cad_planauxprodalloc\": [" + String.join(",", bills) + "]";
    }

    @Test
    void listShowsTheAppsBillsByPeriod() {
        expect(aux("", "[]"), "order period desc,billno asc",
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'");
    }

    @Test
    void importReplacesTheBillsOfPeriodsWithoutConfirmedOnes() {
        // Fee data "B", confirmed bill 700 in 2026-02, allocated bill 701 in 2026-03, and an
        // unallocated downstream basic bill 800 in 2026-03.
        String data = ", " + fee("B") + bills(bill(700, "AUXPRODALLOC-2", 2, "C", ""), bill(701, "AUXPRODALLOC-1", 3, "B", ""))
                + ", \"cad_planbasicalloc\": [" + bill(800, "B1", 3, "A", "") + "]";
        // Import refuses 2026-02 because bill 700 is confirmed. In 2026-03 it deletes 701 and
        // basic bill 800, then saves one bill from source 500, numbered AUXPRODALLOC-3 after the
        // existing -1 and -2.
        has(expect(aux(data, "[" + ALL_PERIODS + ", ['op', 'importcollc'], ['close', 'importResult']]"), "deleted cad_planauxprodalloc [701]",
                "deleted cad_planbasicalloc [800]", "tip: 2026-02引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。",
                "message: 2026-03成功生成1张单据。\r\n"), "saved cad_planauxprodalloc", "\"billno\":\"AUXPRODALLOC-3\"", "\"planscheme\":7", "\"srcbill\":500");
        // With the cache key for scheme 7 already present, import stops with the busy error and
        // bill 701 is not deleted.
        absent(expect(scenario("{'user': 1, 'org': 100, 'cache': {'7planauxImport': 'x'}}", base() + data, list("cad_planauxprodalloc",
                "PlanFeeAuxProdAllocListPlugin"), "[" + ALL_PERIODS + ", ['op', 'importcollc']]"), "error: 当前计划方案正在执行相同的操作，请稍后再试。"),
                "deleted cad_planauxprodalloc [701]");
    }

    @Test
    void importNumbersTheBillsOfEachPeriodOnFromThePlanBills() {
        String fee = fee("B");
        // Takes the text from the first brace to the closing bracket of the fee table, which is
        // the 2026-03 fee record.
        String march = fee.substring(fee.indexOf('{'), fee.lastIndexOf(']'));
        // Adds a copy of that record as source 501 in 2026-02, so both periods have fee data.
        String data = ", " + fee.replace("}]", "}, " + march.replace("500", "501").replace("202603", "202602") + "]");
        List<String> lines = expect(aux(data, "[" + ALL_PERIODS + ", ['op', 'importcollc'], ['close', 'importResult']]"));
        // Numbers follow period order: the 2026-02 bill gets AUXPRODALLOC-1 and the 2026-03 bill
        // gets -2.
        has(lines, "saved cad_planauxprodalloc", "\"billno\":\"AUXPRODALLOC-1\"", "\"period\":202602");
        has(lines, "saved cad_planauxprodalloc", "\"billno\":\"AUXPRODALLOC-2\"", "\"period\":202603");
    }

    @Test
    void allocationTakesThePeriodsOrTheListedSelection() {
        // Querying March and allocating saves 700 as B. The repeated allocation finds no
        // unallocated bill and only tips.
        has(expect(aux(bills(bill(700, "X1", 3, "A", "")), "[" + MARCH + ", ['op', 'allocation'], ['close', 'allocResult'], ['op', 'allocation']]"),
                "success: 分配成功", "tip: 所选期间未找到未分配的单据。"), "saved cad_planauxprodalloc 700", "\"allocstatus\":\"B\"");
        // With bill 700 selected after the query, the allocation op runs on the selection with the
        // same result.
        has(expect(aux(bills(bill(700, "X1", 3, "A", "")), "[" + MARCH + ", ['select', [700]], ['op', 'allocation'], ['close', 'allocResult']]"),
                "op allocation", "success: 分配成功"), "saved cad_planauxprodalloc 700", "\"allocstatus\":\"B\"");
        // A selection with no prior period query is refused with the tip to query first.
        expect(aux(bills(bill(700, "X1", 3, "A", "")), "[['select', [700]], ['op', 'allocation']]"), "tip: 分配操作前，请先按条件查询出数据");
        // With the permission in deniedPerms refused, the error shows and no success line is
        // printed.
        absent(expect(scenario("{'user': 1, 'org': 100, 'deniedPerms': ['80513208000000ac']}", base() + bills(bill(700, "X1", 3, "A", "")),
                list("cad_planauxprodalloc", "PlanFeeAuxProdAllocListPlugin"), "[" + MARCH + ", ['op', 'allocation'], ['close', 'allocResult']]"),
                "error: 无“计划辅助生产分配”的“分配”权限，请联系管理员。"), "success: 分配成功");
    }

    @Test
    void confirmTakesThePeriodsOrTheSelection() {
        // Confirming by period handles March bill 700. Selecting 701 then confirms it, although it
        // lies in 2026-02, and a confirm log line is written.
        List<String> lines = expect(aux(bills(bill(700, "X1", 3, "B", ""), bill(701, "X2", 2, "B", "")),
                "[" + MARCH + ", ['op', 'op_confirm'], ['select', [701]], ['op', 'op_confirm']]"), "success: “确认”成功。", "log cad_planauxprodalloc 确认: 确认成功。");
        has(lines, "saved cad_planauxprodalloc 700", "\"allocstatus\":\"C\"");
        has(lines, "saved cad_planauxprodalloc 701", "\"allocstatus\":\"C\"");
    }

    @Test
    void unconfirmSkipsPeriodsWithConfirmedBasicBills() {
        // Both aux bills are confirmed, and so is a basic bill of 2026-02.
        String data = bills(bill(700, "X1", 3, "C", ""), bill(701, "X2", 2, "C", "")) + ", \"cad_planbasicalloc\": [" + bill(800, "B1", 2, "C", "") + "]";
        // Unconfirming all periods refuses 2026-02 because of that basic bill, while March bill
        // 700 goes back to B.
        has(expect(aux(data, "[" + ALL_PERIODS + ", ['op', 'op_unconfirm'], ['select', [701]], ['op', 'op_unconfirm']]"),
                "tip: 2026-02反确认失败。下游基本生产分配单已经确认，不允许反确认。", "success: “反确认”成功。"),
                "saved cad_planauxprodalloc 700", "\"allocstatus\":\"B\"");
    }

    @Test
    void pickedPeriodsRunTheSameFlowsAndTheReportOpensForTheScheme() {
        // Closes the allocate, confirm, unconfirm and import period dialogs with periods from
        // picked, then opens the allocation report.
        String steps = "[['close', 'allocselect', " + picked(3) + "], ['close', 'confirmselect', " + picked(2) + "], ['close', 'unconfirmselect', "
                + picked(4) + "], ['close', 'importselect', " + picked(3) + "], ['op', 'allocreport']]";
        // Bill 700 is allocated and later deleted by the import pick. The confirm pick succeeds,
        // the unconfirm pick finds nothing confirmed, and the report opens for task 6 and scheme 7
        // with filters hidden.
        List<String> lines = expect(aux(bills(bill(700, "X1", 3, "A", ""), bill(701, "X2", 2, "B", "")), steps),
                "success: “确认”成功。", "tip: 所选期间未找到已确认的单据。", "deleted cad_planauxprodalloc [700]",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"6\",\"orgId\":\"100\",\"accountId\":\"10\","
                        + "\"isplandata\":true,\"planscheme\":\"7\"} caption 计划分配报告 list cad_allocreport");
        has(lines, "saved cad_planauxprodalloc 700", "\"allocstatus\":\"B\"");
    }
}
