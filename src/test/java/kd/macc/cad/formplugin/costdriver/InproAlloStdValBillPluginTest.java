/*
 * Checks the in-process allocation standard-value bill for org 100 and cost account 10, whose
 * current period is 202602. It locks the value for past periods and, for the ratio method, saves
 * only values from 0 to 1. Each scenario builds bill 3 with the given period and value.
 */
package kd.macc.cad.formplugin.costdriver;

import static host.Scenario.absent;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class InproAlloStdValBillPluginTest {
    /** Value 3 of org 100 / account 10 (current period 2026-02) in the period, by ratio, of the value. */
    private static String scenario(int period, String value, String steps) {
        return ("{'context': {'user': 1, 'org': 100}, 'data': {'cal_sysctrlentity': [{'id': 1, 'org': {'id': 100}, 'entry': [{'costaccount': {'id': 10},"
                + " 'isenabled': true, 'currentperiod': {'id': 202602}}]}], 'cad_inproallocstdval': [{'id': 3, 'org': {'id': 100}, 'costaccount': {'id': 10},"
                + " 'period': {'id': " + period + "}, 'calmethod': '0', 'allocvalue': " + value + "}]}, 'form': {'id': 'cad_inproallocstdval', 'kind': 'bill',"
                + " 'app': 'sca', 'pk': 3, 'plugins': ['kd.macc.cad.formplugin.costdriver.InproAlloStdValBillPlugin']}, 'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void pastPeriodsCannotBeChanged() {
        // Period 202601 is before the current 202602, so the value field is disabled; in the
        // current period it stays enabled.
        expect(scenario(202601, "0.5", "[]"), "enable allocvalue = false");
        absent(expect(scenario(202602, "0.5", "[]")), "enable allocvalue = false");
    }

    @Test
    void aRatioMustLieBetweenZeroAndOne() {
        // With calmethod "0", 1.2 is outside 0 to 1, so saving reports the range error and is
        // cancelled. 0.35 is saved with sourcetype 2.
        expect(scenario(202602, "1.2", "[['op', 'save']]"), "error: 计算方式为“比例”，在产品分配标准值范围为：0≤标准值≤1。", "cancelled save");
        expect(scenario(202602, "0.35", "[['op', 'save']]"), "saved cad_inproallocstdval 3 {\"id\":3,\"org\":100,\"costaccount\":10,\"period\":202602,"
                + "\"calmethod\":\"0\",\"allocvalue\":\"0.35\",\"sourcetype\":2}");
    }
}
