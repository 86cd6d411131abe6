/*
 * Checks the rollup progress form started from a calcParam. On open it records start state and
 * task ids in the cache. When progress reaches 100 it releases the cost type's mutex, closes and
 * opens the next form, chosen by checkType. Closing asks for confirmation. The existing mutex row
 * 5 is what a finished run deletes.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class TaskProgresssPluginTest {
    /**
     * checkType is the only parameter; 1 opens the result form and 2 opens the check report once
     * finished.
     */
    private static String scenario(int checkType, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"cad_costtype": [{"id": 801, "name": "Standard", "type": "1", "enable": true}], "cad_checkitem": [{"id": 1}],
               "cad_calcmutex": [{"id": 5, "group": "stdcalc", "dataid": 801, "user": 1}]},
             "form": {"id": "cad_taskprogresss", "kind": "form", "plugins": ["kd.macc.cad.formplugin.calc.TaskProgresssPlugin"],
               "controls": {"progressbar": "ProgressBar", "cancel": "Button"},
               "params": {"calcParam": {"costTypeId": "801", "scopetype": 1, "checkType": %d, "checkItemIdSet": [1],
                 "matEntryInfos": ["501@0@0@0@0@@A@0", "502@0@0@0@0@@B@0"]}}},
             "steps": %s}""".formatted(checkType, steps);
    }

    @Test
    void startsTheRunWithItsTaskRecords() {
        // Opening sets progress to 0 and caches the start flag and both new task ids.
        expect(scenario(1, "[[\"cache\", \"isStdCalcProgressStart\"], [\"cache\", \"taskId\"], [\"cache\", \"checkTaskId\"]]"),
                "percent progressbar = 0 开始执行 ...", "cache isStdCalcProgressStart = true", "cache taskId = 900000002", "cache checkTaskId = 900000001");
    }

    @Test
    void finishedRunOpensItsResult() {
        // At 100 with checkType 1, mutex 5 is deleted, the form closes and the result form gets
        // the counts and the ids as strings.
        expect(scenario(1, "[[\"wait\", \"stdCalc_progress\", \"100\"], [\"progress\", \"progressbar\"]]"), "deleted cad_calcmutex [5]",
                "closed", "open cad_stdcalcresult {\"successCount\":2,\"failCheckCount\":0,\"remaindCheckCount\":0,\"failMatCount\":0,"
                        + "\"taskId\":\"900000002\",\"checkTaskId\":\"900000001\",\"costTypeId\":\"801\"}", "progress progressbar 100 完成");
        // With checkType 2, the check report record opens in VIEW mode.
        expect(scenario(2, "[[\"wait\", \"stdCalc_progress\", \"100\"], [\"progress\", \"progressbar\"]]"),
                "open cad_calctaskrecord {} caption 卷算合法性检查报告", "  pk 900000001 VIEW", "progress progressbar 100 完成");
    }

    @Test
    void closingAsksFirst() {
        // Answering No cancels the close and Yes closes the form; each quit asks first.
        expect(scenario(2, "[[\"quit\"], [\"answer\", \"No\"], [\"quit\"], [\"answer\", \"Yes\"]]"),
                "confirm(sca_calctaskrunning-close): 关闭界面后需要在卷算报告中查询结果，是否继续？", "cancelled close", "closed");
    }
}
