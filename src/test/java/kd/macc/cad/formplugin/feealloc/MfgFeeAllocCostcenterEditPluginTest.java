/*
 * Checks the cost-center allocation bill's edit plugin: field visibility by app and multi-factory
 * setting, allocation when the bill is opened, and reallocation. edit() rewrites the base data's
 * appnum to the given app. It then stores bill 810 with the given status and one cost-object
 * target and opens the form on it.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgFeeAllocCostcenterEditPluginTest {
    /**
     * A single target with qty 1 takes the whole amount, so allocation puts 100 on that row.
     */
    private static final String TARGETS = ", \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 1}]";

    private static String edit(boolean multiFactory, String app, String status, String data, String steps) {
        String eca = base(multiFactory).replace("\"appnum\": \"sca\"", "\"appnum\": \"" + app + "\"");
        return scenario(eca + ", \"cad_mfgfeeallocco\": [" + bill(810, "C1", 3, status, TARGETS) + "]" + data,
                "{\"id\": \"cad_mfgfeeallocco\", \"kind\": \"bill\", \"app\": \"" + app + "\", \"plugins\": [\"" + PKG
                        + "MfgFeeAllocCostcenterEditPlugin\"], \"pk\": 810}", steps);
    }

    @Test
    void openingSetsFieldsByAppAndAllocatesAnUnallocatedBill() {
        expect(edit(true, "sca", "B", "", "[]"), "visible productgroup,outsourcetype = false", "visible project = false",
                "visible allocexpenseitem = true", "visible manuorg = true", "visible projectnumber,tracknumber,lot = false");
        // Turns on ismergebill for app eca. In this run, opening a status-A bill allocates it,
        // saves it as status B and also runs op_confirm.
        String merge = ", \"cad_sysparam\": [{\"id\": 1, \"tab\": \"costaccounttabpage\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
                + " \"appnum\": \"eca\", \"ismergebill\": true}]";
        has(expect(edit(false, "eca", "A", merge, "[]"), "visible project = true", "visible allocexpenseitem = false", "visible manuorg = false",
                "success: 分配成功", "op op_confirm"), "saved cad_mfgfeeallocco 810", "\"allocstatus\":\"B\"");
    }

    @Test
    void reallocationAllocatesAgain() {
        // Reallocation of a status-B bill refreshes it with the full 100 on its only target.
        has(expect(edit(false, "sca", "B", "", "[[\"op\", \"allocation\"]]"), "op allocation", "success: 分配成功"),
                "refreshed cad_mfgfeeallocco 810", "\"amount\":\"100\"");
    }
}
