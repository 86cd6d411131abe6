/*
 * Drives the auxiliary-production plan allocation bill form through scripted steps and checks the
 * lines each run prints. It covers which method fields show for each allocation method, allocation
 * on opening, and which parallel sub-rows appear after a row click.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.q;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import org.junit.jupiter.api.Test;

class PlanFeeAuxProdAllocEditPluginTest {
    /**
     * Two parallel rows, ids 11 and 12. Only the first has a sub-row (cost center 40, quantity 2,
     * amount 50), so a sub-row printed after clicking the second row comes from the first.
     */
    static final String PARALLEL = ", 'parallelentity': [{'id': 11, 'parallelsubentity': [{'parsubcostcenter': {'id': 40}, 'parsubqty': 2,"
            + " 'parsubamt': 50}]}, {'id': 12}]";

    /**
     * Base data plus one bill 800 numbered X1, not public, with PARALLEL added. Its status and
     * allocmethod come from the arguments, and it opens in the edit form under app sca.
     */
    private static String edit(String status, String method, String steps) {
        return scenario(base() + ", \"cad_planauxprodalloc\": [" + bill(800, "X1", 3, status, q(", 'allocmethod': '" + method
                + "', 'publicaux': false" + PARALLEL)) + "]", PlanData.bill("cad_planauxprodalloc", "PlanFeeAuxProdAllocEditPlugin", "sca"), steps);
    }

    @Test
    void openingShowsTheMethodsFieldsAndAllocatesAnUnallocatedBill() {
        expect(edit("A", "mutual", "[]"), "visible manuorg = false", "visible actualoutrate = true", "visible subqty = false",
                "visible parallocsum = false", "success: 分配成功");
        expect(edit("B", "direct", "[]"), "visible actualrate = true", "visible subinamt = false", "visible parsubqty = true");
    }

    @Test
    void clickOnALaterParallelRowShowsTheSubRowsOfTheFirst() {
        has(expect(edit("B", "algebra", "[['rowclick', 'parallelentity', 1], ['print']]"), "collapse parallelentity = false"),
                "data ", "\"parallelsubentity\":[{\"seq\":1", "\"parsubcostcenter_id\":40,\"parsubqty\":\"2\"");
    }
}
