/*
 * Tests the plan basic allocation edit plug-in on bill 800 in period 3, opened in the allocation
 * status passed to edit: A for a bill not yet allocated, B for an allocated one.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanBasicAllocEditPluginTest {
    private static String edit(boolean multiFactory, String status, String more, String app, String steps) {
        return scenario(base(multiFactory, false) + ", \"cad_planbasicalloc\": [" + bill(800, "B1", 3, status, more) + "]",
                PlanData.bill("cad_planbasicalloc", "PlanBasicAllocEditPlugin", app), steps);
    }

    @Test
    void openingAnUnallocatedBillAllocatesItOnceForItsScheme() {
        // Multi-factory shows the factory field, and opening an A bill allocates it and saves
        // exactly one report whose task name is scheme id 7.
        List<String> lines = expect(edit(true, "A", "", "sca", "[]"), "visible manuorg = true", "success: 分配成功");
        assertEquals(1, lines.stream().filter(l -> l.startsWith("saved cad_allocreport")).count());
        has(lines, "saved cad_allocreport", "\"taskname\":\"7\"");
        expect(edit(false, "B", "", "sca", "[]"), "visible manuorg = false");
    }

    @Test
    void reallocationAllocatesAgainAndConfirmRefreshes() {
        List<String> lines = expect(edit(false, "B", "", "sca", "[['op', 'allocation'], ['op', 'op_confirm']]"), "op allocation",
                "success: 分配成功", "op op_confirm");
        // 75 is object 70's share of amount 100: its qty is 3 against 1 for object 71, so it gets
        // 100 × 3/4.
        has(lines, "refreshed cad_planbasicalloc 800", "\"amount\":\"75\"");
    }

    @Test
    void layoutFollowsTheSourceType() {
        // Source type B hides four fields; type A under app aca hides the tab instead.
        expect(edit(false, "B", ", 'srcbilltype': 'B'".replace('\'', '"'), "sca", "[]"), "visible advconap2 = false",
                "visible expenseitem = false", "visible costdriver = false", "visible productgroup = false");
        expect(edit(false, "B", ", 'srcbilltype': 'A'".replace('\'', '"'), "aca", "[]"), "visible tabap = false");
    }
}
