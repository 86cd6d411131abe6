/*
 * Drives the non-production plan allocation bill form. Unconfirming is refused while a confirmed
 * downstream bill of the same production org exists, and an unallocated bill is allocated on
 * opening.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.q;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanFeeNonProdAllocEditPluginTest {
    /**
     * One bill 800 numbered N1 for production org 300, with the given status, followed by any
     * downstream tables. multiFactory goes to base.
     */
    private static String edit(boolean multiFactory, String status, String downstream, String steps) {
        return scenario(base(multiFactory, false) + ", \"cad_plannonprodalloc\": [" + bill(800, "N1", 3, status, q(", 'manuorg': {'id': 300}"))
                + "]" + downstream, PlanData.bill("cad_plannonprodalloc", "PlanFeeNonProdAllocEditPlugin", "sca"), steps);
    }

    @Test
    void unconfirmIsRefusedWhileDownstreamBillsOfTheFactoryAreConfirmed() {
        // Confirmed aux bill 801 of factory 300 blocks unconfirm in a multi-factory org, and the
        // op is cancelled. Renamed to a basic bill, it blocks in a single-factory org.
        String aux = ", \"cad_planauxprodalloc\": [" + bill(801, "X1", 3, "C", q(", 'manuorg': {'id': 300}")) + "]";
        expect(edit(true, "C", aux, "[['op', 'op_unconfirm']]"), "tip: 反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "cancelled op_unconfirm");
        expect(edit(false, "C", aux.replace("cad_planauxprodalloc", "cad_planbasicalloc"), "[['op', 'op_unconfirm']]"),
                "tip: 反确认失败。下游基本生产分配单已经确认，不允许反确认。");
        // Moved to factory 301, the downstream bill no longer blocks, and the unconfirm op runs.
        expect(edit(true, "C", aux.replace("{\"id\": 300}", "{\"id\": 301}"), "[['op', 'op_unconfirm']]"), "op op_unconfirm");
    }

    @Test
    void openingAllocatesAnUnallocatedBillAndAllocationRunsAgain() {
        // Opening allocates the bill and saves a report for task 5. The allocation op runs again,
        // and bill 800 is refreshed with status B.
        List<String> lines = expect(edit(false, "A", "", "[['op', 'allocation']]"), "visible manuorg = false", "success: 分配成功", "op allocation");
        has(lines, "saved cad_allocreport", "\"taskname\":\"5\"");
        has(lines, "refreshed cad_plannonprodalloc 800", "\"allocstatus\":\"B\"");
    }
}
