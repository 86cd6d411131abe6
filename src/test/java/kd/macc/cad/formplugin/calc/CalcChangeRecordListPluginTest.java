/*
 * Runs the cost-rollup change-record list through one scenario and checks what happens when
 * records are chosen and executed. First, a selection that includes an already-processed record is
 * rejected with a tip and the click is cancelled. Then a valid selection is executed, which saves
 * the records with their new statuses and reports the one whose cost type is disabled.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.contains;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcChangeRecordListPluginTest {
    @Test
    void rollsUpTheSelectedChangeRecordsPerCostType() {
        // Trace: selecting 1 and 4 and clicking excute is refused because record 4 already has
        // status "C". Executing 1, 2 and 3 saves record 1 as "C". Record 2 is saved as "D" because
        // its cost type 802 is disabled, and the error names that cost type and record id. Record
        // 3, with a blank keycol and keycolid 0, yields no saved line. The error line is checked
        // only by containment in the returned lines, not as part of the expected sequence.
        contains(expect("""
            {"data": {"cad_costtype": [{"id": 801, "name": "Standard", "enable": true}, {"id": 802, "name": "Old", "enable": false}],
               "cad_calchangerecord": [{"id": 1, "billno": "C1", "costtype": {"id": 801}, "material": 501, "keycol": "501@0", "keycolid": 91, "status": "A"},
                 {"id": 2, "billno": "C2", "costtype": {"id": 802}, "material": 502, "keycol": "502@0", "keycolid": 92, "status": "A"},
                 {"id": 3, "billno": "C3", "costtype": {"id": 801}, "material": 503, "keycol": " ", "keycolid": 0, "status": "A"},
                 {"id": 4, "billno": "C4", "costtype": {"id": 801}, "material": 504, "keycol": "504@0", "keycolid": 94, "status": "C"}]},
             "form": {"id": "cad_calchangerecord", "kind": "list", "plugins": ["kd.macc.cad.formplugin.calc.CalcChangeRecordListPlugin"],
               "controls": {"billlistap": "BillList"}},
             "steps": [["select", [1, 4]], ["click", "excute"], ["select", [1, 2, 3]], ["op", "excute"]]}""",
                "tip: 编码为“[C4]”的记录已经处理，不能重新执行卷算，请重新选择。", "cancelled excute",
                "saved cad_calchangerecord 1 {\"id\":1,\"billno\":\"C1\",\"costtype\":801,\"material\":501,\"keycol\":\"501@0\",\"keycolid\":91,\"status\":\"C\"}",
                "saved cad_calchangerecord 2 {\"id\":2,\"billno\":\"C2\",\"costtype\":802,\"material\":502,\"keycol\":\"502@0\",\"keycolid\":92,\"status\":\"D\"}"),
                "error: 成本类型“Old”下对应的卷算变更记录“[2]”处理异常：kd.bos.exception.KDBizException: 成本类型不可用，不能卷算。");
    }
}
