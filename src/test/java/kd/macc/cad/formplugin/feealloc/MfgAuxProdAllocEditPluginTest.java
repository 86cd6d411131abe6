/*
 * Tests the aux production allocation bill form. It checks which fields show for the allocation
 * method, the public aux flag and a multi-factory account, and that opening a bill in status A
 * allocates it. It also checks the order of the parallel sub rows and that the parallel grid opens
 * expanded.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgAuxProdAllocEditPluginTest {
    /**
     * Parallel row 7001 stores sub row seq 2, for center 40, before seq 1, for center 42. Row 7002
     * has no sub rows.
     */
    private static final String PARALLEL = ", \"parallelentity\": [{\"id\": 7001, \"seq\": 1, \"parallelsubentity\": ["
            + "{\"id\": 70011, \"seq\": 2, \"parsubcostcenter\": {\"id\": 40}, \"parsubqty\": 2}, {\"id\": 70012, \"seq\": 1,"
            + " \"parsubcostcenter\": {\"id\": 42}, \"parsubqty\": 1}]}, {\"id\": 7002, \"seq\": 2}]";

    /**
     * Opens bill 700 of period 202603 with the given allocstatus, extra fields and steps.
     */
    private static String aux(boolean multiFactory, String status, String more, String steps) {
        return scenario(base(multiFactory) + ", \"cad_auxprodalloc\": [" + bill(700, "X1", 3, status, more) + "]",
                "{\"id\": \"cad_auxprodalloc\", \"kind\": \"bill\", \"app\": \"sca\", \"plugins\": [\"" + PKG + "MfgAuxProdAllocEditPlugin\"],"
                        + " \"pk\": 700, \"controls\": {\"parallelentity\": \"EntryGrid\"}}", steps);
    }

    @Test
    void openingShowsFieldsOfTheMethodAndAllocatesOnce() {
        // Method mutual in a multi-factory account shows manuorg and the in-rate and in-qty fields
        // in place of rate and qty.
        expect(aux(true, "B", ", \"allocmethod\": \"mutual\", \"publicaux\": false", "[]"), "visible manuorg = true",
                "visible actualinrate = true", "visible actualrate = false", "visible subinqty = true", "visible subqty = false");
        // Method direct with publicaux hides the method field and shows parsubqty.
        expect(aux(false, "B", ", \"allocmethod\": \"direct\", \"publicaux\": true", "[]"), "visible manuorg = false",
                "visible allocmethod = false", "visible actualrate = false", "visible subinqty = false", "visible parsubqty = true");
        // Status A is unallocated, so opening allocates the bill, refreshes bill 700 and saves
        // allocstatus B.
        has(expect(aux(false, "A", ", \"entryentity\": [{\"costcenter\": {\"id\": 40}, \"qty\": 1}]", "[]"), "success: 分配成功"),
                "refreshed cad_auxprodalloc 700", "\"allocstatus\":\"B\"");
    }

    @Test
    void clickingAnotherParallelRowShowsTheSubRowsOfTheFirst() {
        // After a click on row index 1, the printed sub rows of the first parallel row are in seq
        // order, so center 42 comes before center 40.
        has(expect(aux(false, "B", ", \"allocmethod\": \"mutual\"" + PARALLEL, "[[\"rowclick\", \"parallelentity\", 1], [\"print\"]]")),
                "\"parallelsubentity\":[{\"seq\":1", "\"parsubcostcenter_id\":42", "{\"seq\":2", "\"parsubcostcenter_id\":40");
    }

    @Test
    void parallelGridOpensExpanded() {
        expect(aux(false, "B", "", "[]"), "collapse parallelentity = false");
    }
}
