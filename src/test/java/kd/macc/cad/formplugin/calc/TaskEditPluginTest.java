/*
 * Checks the task record form, which renders a rollup, check or update report depending on the
 * task. Labels come from the task's nextpagepara JSON and its time. Entry rows come from execute
 * logs or, for check reports, from check results, and status cells are coloured. Hyperlinks drill
 * into the linked check report or result detail, the update-apply button builds a cost-update bill
 * from the task's materials, and closing saves the record.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;
import static host.Scenario.startsWith;

import org.junit.jupiter.api.Test;

class TaskEditPluginTest {
    /**
     * moreData is spliced in right after the check results inside the data object, so it must be
     * empty or start with a comma. pk selects which task record opens, and caption decides the
     * report kind.
     */
    private static String scenario(String moreData, long pk, String caption, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_calctaskrecord": {"fields": {"costtype": {"type": "basedata", "base": "cad_costtype"}, "time": "integer",
                 "iscalccurlevel": {"type": "boolean", "default": false}, "isupdatecurlevel": {"type": "boolean", "default": false},
                 "checktaskid": "long"}}},
             "data": {"bos_org": [{"id": 100}],
               "cad_costtype": [{"id": 801, "name": "Standard", "type": "1", "costtypeentry": [{"costtype": {"id": 802}, "costtypeattr": "0"}]},
                 {"id": 802, "name": "Target", "type": "0"}],
               "cad_calctaskrecord": [{"id": 11, "taskname": "卷算", "costtype": 801, "scopetype": "1", "iscalccurlevel": true, "time": 65,
                   "starttime": "2026-01-05 10:15:30", "nextpagepara": "{\\"successCount\\":2,\\"failMatCount\\":1,\\"failCheckCount\\":0,\\"remaindCheckCount\\":1}",
                   "matentryentity": [{"id": 111, "material": {"id": 501}, "lot": "null", "matstatus": "1"}, {"id": 112, "material": {"id": 502}, "matstatus": "2"}]},
                 {"id": 12, "taskname": "卷算合法性检查", "costtype": 801, "scopetype": "1", "starttime": "2026-01-05 10:15:30"},
                 {"id": 13, "taskname": "更新", "costtype": 802, "isupdatecurlevel": true, "checktaskid": 14, "time": 5,
                   "nextpagepara": "{\\"successCount\\":3}", "matentryentity": [{"id": 131, "material": {"id": 501}}]},
                 {"id": 14, "taskname": "更新合法性检查", "costtype": 802}],
               "cad_taskexecutelog": [{"id": 21, "task": 11, "status": "2", "time": 3, "errlog": "合法性检查报告：1项未通过", "timestamp": "2026-01-05 10:15:31"},
                 {"id": 22, "task": 11, "status": "3", "time": 60, "errlog": "", "content": "标准成本卷算", "timestamp": "2026-01-05 10:16:31"},
                 {"id": 23, "task": 13, "status": "3", "time": 5, "errlog": "", "content": "更新完成", "timestamp": "2026-01-05 10:16:31"}],
               "cad_calccheckresult": [{"id": 31, "calctaskrecord": 12, "checkitem": {"id": 1}, "checkresult": "1", "cnsmtime": 2,
                   "checkresultdesc": "1 warning", "createtime": "2026-01-05 10:15:30", "entryentity": [{"suggest": "Maintain the BOM"}]}]%s},
             "form": {"id": "cad_calctaskrecord", "kind": "bill", "app": "sca", "pk": %d, "caption": "%s",
               "plugins": ["kd.macc.cad.formplugin.calc.TaskEditPlugin"],
               "controls": {"entryentity": "EntryGrid", "costtype": "BasedataEdit", "labsuccesscount": "Label", "labfailcount": "Label",
                 "labcheckfail": "Label", "labcheckremaind": "Label", "labusetime": "Label", "labelap31": "Label", "labelap3": "Label",
                 "labelap11": "Label", "labelap": "Label", "labelap1": "Label", "labelap2": "Label", "labelap21": "Label"}},
             "steps": %s}""".formatted(moreData, pk, caption, steps);
    }

    @Test
    void reportShowsTheRunByTaskKind() {
        // Rollup report 11: labels come from nextpagepara, and time 65 is shown as 1 minute 5
        // seconds. Each execute log of task 11 becomes a row with source bill "1". A non-empty
        // errlog is shown as-is, while the empty one shows the log content as the tip.
        expect(scenario("", 11, "卷算报告", "[[\"print\"]]"), "label labfailcount = 1", "label labcheckremaind = 1",
                "label labsuccesscount = 2", "label labusetime = 1分5秒", "log cad_calctaskrecord 查询: 卷算报告",
                "data {\"id\":11,\"taskname\":\"卷算\",\"costtype\":801,\"scopetype\":\"1\",\"iscalccurlevel\":true,\"time\":65,"
                        + "\"starttime\":\"2026-01-05 10:15:30\",\"nextpagepara\":\"{\\\"successCount\\\":2,\\\"failMatCount\\\":1,"
                        + "\\\"failCheckCount\\\":0,\\\"remaindCheckCount\\\":1}\",\"matentryentity\":[{\"id\":111,\"material\":501,\"lot\":\"null\","
                        + "\"matstatus\":\"1\"},{\"id\":112,\"material\":502,\"matstatus\":\"2\"}],\"entryentity\":[{\"seq\":1,\"taskdesc\":21,"
                        + "\"taskstatus\":\"2\",\"tasktime\":3,\"sourcebill\":\"1\",\"taskid\":11,\"errlog\":\"合法性检查报告：1项未通过\"},"
                        + "{\"seq\":2,\"taskdesc\":22,\"taskstatus\":\"3\",\"tasktime\":60,\"sourcebill\":\"1\",\"taskid\":11,\"tip\":\"标准成本卷算\"}]}");
        // Check report 12 builds its rows from check result 31. The check item becomes taskdesc,
        // check result "1" appears as status "5", the description becomes errlog, and the first
        // entry's suggestion becomes the tip.
        expect(scenario("", 12, "卷算合法性检查报告", "[[\"print\"]]"), "meta conentpanel {\"text\":{\"localeValue\":\"卷算方案信息\"}}",
                "data {\"id\":12,\"taskname\":\"卷算合法性检查\",\"costtype\":801,\"scopetype\":\"1\",\"starttime\":\"2026-01-05 10:15:30\","
                        + "\"entryentity\":[{\"seq\":1,\"taskdesc\":1,\"taskstatus\":\"5\",\"tasktime\":2,\"errlog\":\"1 warning\",\"sourcebill\":\"2\","
                        + "\"taskid\":1,\"tip\":\"Maintain the BOM\"}]}");
        // Update report 13 renames the cost type caption to the target cost type, and time 5 shows
        // as 5 seconds.
        expect(scenario("", 13, "更新报告", "[]"), "caption costtype = 目标成本类型", "label labsuccesscount = 3", "label labfailcount = 1",
                "label labusetime = 5秒", "log cad_calctaskrecord 查询: 更新报告");
    }

    @Test
    void statusCellsAreColoured() {
        // Statuses "2" and "3" in report 11 get different colours, and status "5" in report 12
        // gets its own.
        expect(scenario("", 11, "卷算报告", "[]"), "cellstyle entryentity [0.taskstatus #FB2323, 1.taskstatus #1BA854]");
        expect(scenario("", 12, "卷算合法性检查报告", "[]"), "cellstyle entryentity [0.taskstatus #FF991C]");
    }

    @Test
    void rowsDrillDownToTheirReports() {
        // Task 12 is the only check task with the same cost type and start time as task 11, and it
        // is the one opened from row 0's errlog. Update task 13 instead links to 14 through its
        // checktaskid.
        expect(scenario("", 11, "卷算报告", "[[\"hyperlink\", \"entryentity\", 0, \"errlog\"]]"),
                "open cad_calctaskrecord {} caption 卷算合法性检查报告", "  pk 12 ADDNEW");
        // The detail form receives the task id and the row's check item.
        expect(scenario("", 12, "卷算合法性检查报告", "[[\"hyperlink\", \"entryentity\", 0, \"taskdesc\"]]"),
                "open cad_calccheckresult {\"taskId\":12,\"checkItem\":1} caption 卷算合法性检查结果明细");
        expect(scenario("", 13, "更新报告", "[[\"hyperlink\", \"entryentity\", 0, \"errlog\"]]"),
                "open cad_calctaskrecord {} caption 更新合法性检查报告", "  pk 14 ADDNEW");
    }

    @Test
    void updateApplicationTakesTheSuccessfulMaterials() {
        // Only the prefix of the returned lines is compared. Source 801 and target 802 come from
        // the cost type's entry. Only material 501, with matstatus "1", is taken, and its lot
        // string "null" is stored as a single space.
        startsWith(expect(scenario("", 11, "卷算报告", "[[\"click\", \"updateapply\"]]"), "  pk 900000004 ADDNEW"),
                "saved cad_costupdatenew 900000004 {\"id\":900000004,\"srccosttype_id\":801,\"targetcosttype_id\":802,\"period_id\":0,"
                        + "\"isspecifymaterial\":true,\"iscalccurlevel\":true,\"matgrpstd_id\":730148448254487552,\"billstatus\":\"A\","
                        + "\"updatestatus\":\"N\",\"srccosttype\":801,\"targetcosttype\":802,\"period\":0,\"matgrpstd\":730148448254487552,"
                        + "\"entryentity\":[{\"seq\":1,\"material\":501,\"lot\":\" \",\"id\":900000005}],");
        // When the target cost type's account updates by period, a period dialog opens first;
        // returning period 3 lets the bill be created.
        String byPeriod = ", \"cal_bd_costtypeorg\": [{\"id\": 1, \"costtype\": 802, \"costaccount\": 901, \"bizstatus\": \"1\"}],"
                + "\"cal_bd_costaccount\": [{\"id\": 901, \"updatebyperiod\": true}]";
        expect(scenario(byPeriod, 11, "卷算报告", "[[\"click\", \"updateapply\"], [\"returnmap\", \"updateApply_period\", {\"periodid\": 3}]]"),
                "open cad_batmodifyperiod {\"operatekey\":\"updateapply\",\"targgetCostType\":802} caption 成本生效期间", "  pk 900000004 ADDNEW");
        // An existing lock numbered "updateapply@11" blocks a second request for task 11.
        expect(scenario(", \"dlock\": [{\"id\": 1, \"number\": \"updateapply@11\"}]", 11, "卷算报告", "[[\"click\", \"updateapply\"]]"),
                "error: 当前单据正在生成更新申请单，请稍后执行。");
        // Task 12 is not current-level-only, so the button is refused.
        expect(scenario("", 12, "卷算合法性检查报告", "[[\"click\", \"updateapply\"]]"), "tip: 只允许操作“仅计算本层”的单据。");
        // The extra deniedPerms entry removes the create permission on the update bill, so the
        // user gets a tip instead of a bill.
        expect(scenario("", 11, "卷算报告", "[[\"click\", \"updateapply\"]]").replace("\"org\": 100", "\"org\": 100, \"deniedPerms\": [\"47156aff000000ac\"]"),
                "tip: 无“更新申请单”的“新增”权限，请联系管理员。");
    }

    @Test
    void closingSavesTheReport() {
        // Quitting saves record 12 before the form closes; only the start of the saved line is
        // compared.
        startsWith(expect(scenario("", 12, "卷算合法性检查报告", "[[\"quit\"]]"), "closed"), "saved cad_calctaskrecord 12 ");
    }
}
