/*
 * Drives the basic-production allocation bill's edit plugin through scripted scenarios and checks
 * the lines the host records for each run. edit() adds the test's bill data to the shared base
 * data and opens the cad_basicalloc form on pk 800 for the given app. Each expect call is
 * therefore a separate run with its own data, and no state carries from one run to the next.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MfgBasicAllocEditPluginTest {
    /**
     * Two cost-object rows with qty 3 and 1. When the bill is allocated they split its amount 3:1,
     * which gives the 75 asserted in reallocationAllocatesTheBillAgain.
     */
    static final String TARGETS = ", \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 3}, {\"costobject\": {\"id\": 71}, \"qty\": 1}]";

    /**
     * Builds the form JSON that scenario() takes. The plugin is named by PKG plus its class name,
     * and pk picks which stored bill the form opens.
     */
    static String form(String entity, String plugin, String app, long pk) {
        return "{\"id\": \"" + entity + "\", \"kind\": \"bill\", \"app\": \"" + app + "\", \"plugins\": [\"" + PKG + plugin + "\"], \"pk\": " + pk + "}";
    }

    private static String edit(boolean multiFactory, String data, String app, String steps) {
        return scenario(base(multiFactory) + data, form("cad_basicalloc", "MfgBasicAllocEditPlugin", app, 800), steps);
    }

    /**
     * A confirmed (C) downstream cost-center bill in the same production org 300 blocks unconfirm
     * outright. A status-B downstream bill leads to a confirm prompt instead, and answering Yes
     * reruns the op with do_unconfirm set. In the multi-factory run the downstream bill sits in
     * org 301, so the op goes through uncancelled.
     */
    @Test
    void unconfirmIsGuardedByDownstreamBillsOfTheSameProductionOrg() {
        String bills = ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", ", \"manuorg\": {\"id\": 300}") + "], \"cad_mfgfeeallocco\": [";
        String own = ", \"manuorg\": {\"id\": 300}";
        expect(edit(false, bills + bill(810, "C1", 3, "C", own) + "]", "sca", "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "cancelled op_unconfirm");
        expect(edit(false, bills + bill(810, "C1", 3, "B", own) + "]", "sca", "[[\"op\", \"op_unconfirm\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_unconfirm): 反确认会删除下游分配单，请确认是否执行“反确认”操作。", "option op_unconfirm {do_unconfirm=true}", "op op_unconfirm");
        List<String> lines = expect(edit(true, bills + bill(810, "C1", 3, "C", ", \"manuorg\": {\"id\": 301}") + "]", "sca",
                "[[\"op\", \"op_unconfirm\"]]"), "op op_unconfirm");
        absent(lines, "cancelled op_unconfirm");
    }

    @Test
    void openingAnUnallocatedBillAllocatesItOnce() {
        List<String> lines = expect(edit(true, ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "A", "") + "]", "sca", "[]"),
                "visible projectnumber,tracknumber,lot = false", "visible manuorg = true", "error: 分配失败，请点击“分配报告”查看详情。");
        // The failure line must appear exactly once. Opening a status-A bill makes one allocation
        // attempt, and with no target rows that attempt fails.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("error: 分配失败")).count());
        // With the two TARGETS rows the same status-A bill allocates successfully. The aca app
        // shows the project, tracking and lot fields and hides manuorg.
        expect(edit(false, ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "A", TARGETS) + "]", "aca", "[]"),
                "visible projectnumber,tracknumber,lot = true", "visible manuorg = false", "success: 分配成功");
    }

    @Test
    void reallocationAllocatesTheBillAgain() {
        List<String> lines = expect(edit(false, ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", TARGETS) + "]", "sca",
                "[[\"op\", \"allocation\"]]"), "op allocation", "success: 分配成功");
        // After reallocation the refreshed bill stays in status B. 75 is three quarters of a 100
        // total, matching qty 3 out of 4.
        FeeAllocData.has(lines, "refreshed cad_basicalloc 800", "\"allocstatus\":\"B\"", "\"amount\":\"75\"");
    }

    @Test
    void layoutFollowsTheSourceType() {
        // Source type B hides the expense item, cost driver, product group and advconap2 fields.
        // The second run replaces the quoted B before a closing brace with A, and in that run the
        // tabap tab is hidden.
        String bill = ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", ", \"srcbilltype\": \"B\"") + "]";
        expect(edit(false, bill, "sca", "[]"), "visible advconap2 = false", "visible expenseitem = false", "visible costdriver = false",
                "visible productgroup = false");
        expect(edit(false, bill.replace("\"B\"}", "\"A\"}"), "aca", "[]"), "visible tabap = false");
    }
}
