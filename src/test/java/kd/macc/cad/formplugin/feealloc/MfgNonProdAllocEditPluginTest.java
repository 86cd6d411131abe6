/*
 * Checks the non-production allocation bill's edit plugin on bill 720, whose targets are cost
 * centers 40 and 41. edit() appends whatever downstream bills the test passes after the bill, so
 * each unconfirm case places one downstream entity.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgNonProdAllocEditPluginTest {
    /**
     * Equal qty on two cost centers splits the amount in half, giving 50 per row.
     */
    private static final String TARGETS = ", \"entryentity\": [{\"costcenter\": {\"id\": 40}, \"qty\": 1}, {\"costcenter\": {\"id\": 41}, \"qty\": 1}]";

    private static String edit(boolean multiFactory, String app, String status, String downstream, String steps) {
        return scenario(base(multiFactory) + ", \"cad_nonprodalloc\": [" + bill(720, "N1", 3, status, TARGETS) + "]" + downstream,
                "{\"id\": \"cad_nonprodalloc\", \"kind\": \"bill\", \"app\": \"" + app + "\", \"plugins\": [\"" + PKG
                        + "MfgNonProdAllocEditPlugin\"], \"pk\": 720}", steps);
    }

    /**
     * A confirmed (C) bill in each downstream stage blocks unconfirm with its own tip; the stages
     * are auxiliary, basic and cost-center. An unconfirmed (B) auxiliary bill leads to the confirm
     * prompt instead, and Yes reruns unconfirm with do_unconfirm set.
     */
    @Test
    void unconfirmIsGuardedByEachDownstreamStage() {
        String unconfirm = "[[\"op\", \"op_unconfirm\"]]";
        expect(edit(false, "sca", "C", ", \"cad_auxprodalloc\": [" + bill(700, "X1", 3, "C", "") + "]", unconfirm),
                "tip: 下游辅助生产分配单已经确认，不允许反确认。");
        expect(edit(false, "sca", "C", ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", "") + "]", unconfirm),
                "tip: 反确认失败：下游基本生产分配单已经确认，不允许反确认。");
        expect(edit(false, "sca", "C", ", \"cad_mfgfeeallocco\": [" + bill(810, "C1", 3, "C", "") + "]", unconfirm),
                "tip: 下游成本中心内分配单已经确认，不允许反确认。");
        expect(edit(false, "sca", "C", ", \"cad_auxprodalloc\": [" + bill(700, "X1", 3, "B", "") + "]",
                        "[[\"op\", \"op_unconfirm\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_unconfirm): 反确认会删除下游分配单，请确认是否执行“反确认”操作。", "option op_unconfirm {do_unconfirm=true}", "op op_unconfirm");
    }

    @Test
    void openingAnUnallocatedBillAllocatesItOnce() {
        // In the multi-factory sca run, opening status-A bill 720 allocates it and saves 50 per
        // target. The aca run opens a status-B bill and only changes field visibility.
        has(expect(edit(true, "sca", "A", "", "[]"), "visible projectnumber,tracknumber,lot = false", "visible manuorg = true",
                "success: 分配成功"), "saved cad_nonprodalloc 720", "\"amount\":\"50\"");
        expect(edit(false, "aca", "B", "", "[]"), "visible projectnumber,tracknumber,lot = true", "visible manuorg = false");
    }

    @Test
    void reallocationAllocatesTheBillAgain() {
        // The allocation op refreshes the bill with the same 50 split, and op_confirm then runs as
        // a separate step.
        has(expect(edit(false, "sca", "B", "", "[[\"op\", \"allocation\"], [\"op\", \"op_confirm\"]]"), "op allocation", "success: 分配成功",
                "op op_confirm"), "refreshed cad_nonprodalloc 720", "\"amount\":\"50\"");
    }
}
