/*
 * Tests what the plan list base does through the basic list plug-in: toolbar checks, task-result
 * messages, the per-period import result and the filter under multi-factory. Unlike the list
 * test's helper, basic here takes the full data, so each case passes base(), a variant of it, or
 * base() with added fragments.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.ALL_PERIODS;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.MARCH;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.fee;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.list;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.noScheme;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import org.junit.jupiter.api.Test;

class PlanFeeAllocBaseListPluginTest {
    private static String basic(String context, String data, String steps) {
        return scenario(context, data, list("cad_planbasicalloc", "PlanBasicAllocListPlugin"), steps);
    }

    private static String basic(String data, String steps) {
        return basic("{'user': 1, 'org': 100}", data, steps);
    }

    @Test
    void toolbarNeedsConfirmedBillsAccountSchemeOpenRangeAndPermission() {
        String bills = ", \"cad_planbasicalloc\": [" + bill(800, "B1", 3, "B", "") + "," + bill(801, "B2", 3, "C", "") + "]";
        // Bill 800 is only allocated (B), so the selection fails the check for confirmed bills.
        expect(basic(base() + bills, "[['select', [800, 801]], ['click', 'generatevoucher']]"), "tip: 操作失败，请选择已确认的单据。",
                "cancelled generatevoucher");
        // In base's own text only the start record has appnum, so switching it to aca leaves the
        // app with no started account.
        expect(basic(base().replace("\"appnum\": \"sca\"", "\"appnum\": \"aca\""), "[['click', 'importcollc']]"), "tip: 请选择成本账簿");
        expect(basic(noScheme(), "[['click', 'allocation']]"),
                "tip: 请选择计划方案", "cancelled allocation");
        // base(false, true) marks the scheme range as closed.
        expect(basic(base(false, true), "[['click', 'op_unconfirm']]"), "tip: 计划方案最后启用的期间范围已锁定，不允许操作。");
        // A denied permission id in the context gives the error, a log line and the cancel.
        expect(basic("{'user': 1, 'org': 100, 'deniedPerms': ['4730fc9f000000ad']}", base(), "[['click', 'op_confirm']]"),
                "error: 无“计划基本生产分配”的“确认”权限，请联系管理员。",
                "log cad_planbasicalloc 确认: 越权访问：无“计划基本生产分配”的“确认”权限，请联系管理员。", "cancelled op_confirm");
    }

    @Test
    void taskResultShowsSuccessOrTheVerifyMessages() {
        String bills = ", \"cad_planbasicalloc\": [" + bill(800, "B1", 3, "B", "") + "," + bill(801, "B2", 3, "C", "") + ","
                + bill(802, "B3", 3, "C", "") + "]";
        expect(basic(base() + bills, "[['select', [800]], ['op', 'op_confirm'], ['close', 'confirmResult']]"),
                "success: “确认”操作成功", "log cad_planbasicalloc 确认: 确认成功。");
        // Bills 801 and 802 are already C, so each gets its own verify message.
        has(expect(basic(base() + bills, "[['select', [801, 802]], ['op', 'op_confirm'], ['close', 'confirmResult']]"),
                "error: 分配失败，详情请点击分配报告查询。", "log cad_planbasicalloc 确认: 确认失败。"),
                "message: 确认失败 确认 Error 单据B2不是已分配状态，不能确认。", "确认 Error 单据B3不是已分配状态，不能确认。");
    }

    @Test
    void importResultListsEachPeriod() {
        // Fee bill 500 exists only in period 3, so period 2 reports no data; each period's message
        // ends with \r\n.
        expect(basic(base() + ", " + fee("C"), "[" + ALL_PERIODS + ", ['op', 'importcollc'], ['close', 'importResult']]"),
                "message: 2026-02未找到符合条件的数据。\r\n2026-03成功生成1张单据。\r\n");
        // Renaming the cad_allocstd member removes the allocation standards that import needs.
        expect(basic(base().replace("cad_allocstd", "x") + ", " + fee("C"), "[" + MARCH + ", ['op', 'importcollc'], ['close', 'importResult']]"),
                "message: 引入失败 引入 Error 2026-03当前核算组织未维护分配标准。", "log cad_planbasicalloc 引入: 引入失败");
    }

    @Test
    void parametersNeedACenterMappingUnderMultiFactory() {
        expect(basic(base(true, false), "[]"), "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602';"
                + " manuorg in (300,0); appnum = 'sca'");
        // Replacing the center entry removes the center-to-factory mapping that multi-factory
        // requires.
        expect(basic(base(true, false).replace("{\"costcenter\": {\"id\": 40}}", "{\"x\": 1}"), "[['op', 'op_unconfirm']]"),
                "tip: 当前核算组织下未维护成本中心与生产组织对应关系!");
    }
}
