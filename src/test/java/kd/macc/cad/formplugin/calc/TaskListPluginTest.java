/*
 * Checks the task record list in two modes chosen by form params. Rollup mode is the default, and
 * update mode is selected by source "update". The mode decides the task-name and cost-type-type
 * filter, the cost-type filter choices and the columns shown. The file also covers report captions
 * taken from task names, deleting tasks together with their execute logs, marking running tasks
 * finished through a SQL status column, and an upgrade that creates missing check-report records.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class TaskListPluginTest {
    /**
     * params selects the list mode. The SQL table holds fstatus for tasks 11 and 12, which the
     * finish test reads back.
     */
    private static String scenario(String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"cad_costtype": [{"id": 801, "number": "S", "name": "Standard", "type": "1", "enable": true, "status": "C"},
                 {"id": 802, "number": "T", "name": "Target", "type": "0", "enable": true, "status": "C"}],
               "cad_calctaskrecord": [{"id": 11, "taskname": "卷算", "costtype": {"id": 801}, "billstatus": "1", "starttime": "2026-01-05 10:15:30"},
                 {"id": 12, "taskname": "卷算合法性检查", "costtype": {"id": 801}, "billstatus": "3", "starttime": "2026-01-05 10:15:30"},
                 {"id": 13, "taskname": "更新", "costtype": {"id": 802}, "billstatus": "3", "starttime": "2026-01-06 10:00:00", "executor": 1},
                 {"id": 14, "taskname": "标准成本卷算任务", "costtype": {"id": 801}, "billstatus": "3", "starttime": "2025-01-06 09:00:00"},
                 {"id": 15, "taskname": "", "costtype": {"id": 801}, "billstatus": "3", "starttime": "2025-01-04 09:00:00"},
                 {"id": 16, "taskname": "更新报告", "costtype": {"id": 802}, "billstatus": "3", "starttime": "2025-01-04 09:00:00"}],
               "cad_taskexecutelog": [{"id": 21, "task": 11}, {"id": 22, "task": 13}],
               "cad_calccheckresult": [{"id": 31, "calctaskrecord": 14, "checkitem": 1, "checkresult": "0"}]},
             "sql": ["create table t_cad_calctaskrecord (fid bigint, fstatus int)", "insert into t_cad_calctaskrecord values (11, 1), (12, 3)"],
             "form": {"id": "cad_calctaskrecord", "kind": "list", "plugins": ["kd.macc.cad.formplugin.calc.TaskListPlugin"], "params": %s,
               "controls": {"billlistap": "BillList"}, "filters": ["costtype.id"],
               "columns": ["taskname", {"costtype.name": "成本类型"}, "calcdate", "updatebillno"]},
             "steps": %s}""".formatted(params, steps);
    }

    @Test
    void listsRollupOrUpdateTasks() {
        // Rollup mode keeps tasks 11, 12, 14 and 15: 13 is an update task, and 16 is under the
        // type-"0" cost type 802. That gives 4 rows. Update mode adds the target ids and executor,
        // which leaves only task 13, since 16 has no executor.
        expect(scenario("{}", "[]"), "filter taskname not in ('更新','更新合法性检查'); costtype.type = '1'", "order starttime desc", "rows 4");
        expect(scenario("{\"source\": \"update\", \"targetcosttypeids\": [802], \"userid\": 1}", "[]"),
                "filter taskname in ('更新','更新合法性检查','更新报告','更新合法性检查报告'); costtype.type = '0'; costtype in (802); executor = 1",
                "row {\"id\":13,\"taskname\":\"更新\",\"costtype.name\":\"Target\"}", "rows 1");
    }

    @Test
    void costTypeFilterOffersTheModesCostTypes() {
        // The cost type filter column lists only cost types of the mode's type, with no default.
        expect(scenario("{}", "[[\"f7\", \"costtype.id\"]]"), "column costtype.id [801 Standard] default null",
                "f7 costtype.id filter type = '1'; useorg = 100 OR useorg is null");
        expect(scenario("{\"source\": \"update\"}", "[[\"f7\", \"costtype.id\"]]"), "column costtype.id [802 Target] default null",
                "f7 costtype.id filter type = '0'; useorg = 100 OR useorg is null");
    }

    @Test
    void columnsFollowTheMode() {
        expect(scenario("{}", "[]"), "columns [taskname, costtype.name, calcdate]");
        // Update mode relabels the cost type column and shows the update bill number instead of
        // the calc date.
        expect(scenario("{\"source\": \"update\"}", "[]"), "column caption costtype.name = 目标成本类型", "columns [taskname, costtype.name, updatebillno]");
    }

    @Test
    void reportCaptionComesFromTheTaskName() {
        // Task 12's caption is its name plus the report suffix. The empty name of task 15 gives
        // the rollup report caption, and task 16's name, which already ends in the suffix, is used
        // unchanged.
        expect(scenario("{}", "[[\"open\", 12], [\"open\", 15], [\"open\", 16]]"), "open cad_calctaskrecord {} caption 卷算合法性检查报告",
                "open cad_calctaskrecord {} caption 卷算报告", "open cad_calctaskrecord {} caption 更新报告");
    }

    @Test
    void deleteTakesTheRecordsAndTheirLogs() {
        // After confirmation, log 21 of task 11 is deleted before the task itself; the list then
        // shows 3 of the 4 rows.
        expect(scenario("{}", "[[\"select\", [11]], [\"op\", \"deletelog\"], [\"answer\", \"Yes\"]]"),
                "confirm(deletelog): 删除选中的1条记录后将无法恢复\n，确定要删除该记录吗？", "deleted cad_taskexecutelog [21]",
                "deleted cad_calctaskrecord [11]", "success: 删除成功。", "rows 3");
    }

    @Test
    void runningTasksCanBeMarkedFinished() {
        // A selection with no running task (billstatus "1") is refused. Selecting 11 and 12
        // changes task 11's fstatus from 1 to 3.
        expect(scenario("{}", "[[\"select\", [12]], [\"click\", \"tblfinish\"], [\"select\", [11, 12]], [\"click\", \"tblfinish\"],"
                + "[\"sql\", \"select fid, fstatus from t_cad_calctaskrecord\"]]"), "tip: 请选择“状态”为“执行中”的记录进行操作。",
                "sqlrow {\"fid\":11,\"fstatus\":3}");
    }

    @Test
    void upgradeAddsTheMissingCheckReports() {
        // Task 14 has a check result but no check task. The upgrade saves a check-report record
        // with task 14's cost type, status and start time, then repoints result 31 to that new
        // record.
        expect(scenario("{}", "[[\"click\", \"updatedata\"]]"),
                "saved cad_calctaskrecord 900000001 {\"taskname\":\"卷算合法性检查\",\"costtype\":801,\"billstatus\":\"3\","
                        + "\"starttime\":\"2025-01-06 09:00:00\",\"id\":900000001}",
                "saved cad_calccheckresult 31 {\"id\":31,\"calctaskrecord\":900000001,\"checkitem\":1,\"checkresult\":\"0\"}", "success: 升级完成");
    }
}
