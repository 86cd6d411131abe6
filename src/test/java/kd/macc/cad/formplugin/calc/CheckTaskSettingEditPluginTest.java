/*
 * Checks the legality-check settings form, which lists check items taken from check-task
 * templates. The templates are matched by application and calculation type. The form lets the user
 * tick all or none of the items and, on start, hands the ticked items to the progress form for
 * that calculation type. Every scenario comes from one builder: the calculation type and its
 * parameter JSON go into the data and the form params, so each test only varies those two values
 * and the steps.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CheckTaskSettingEditPluginTest {
    /**
     * The calculation type fills task 7 and task 9 as-is and task 8 with a "_sale" suffix. Tasks 7
     * and 8 are under "sca", matching the form's app, while task 9 is under "aca". Argument order
     * matters because the template refers to them by position (%1$s, %2$s, %3$s).
     */
    private static String scenario(String calType, String calcParam, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"cad_checkitem": [{"id": 1}, {"id": 2}, {"id": 3}],
               "cad_checktask": [{"id": 7, "appnum": "sca", "caltype": "%1$s", "entryentity": [{"id": 71, "seq": 1, "checkitem": {"id": 1}, "isenable": true, "level": "1"},
                    {"id": 72, "seq": 2, "checkitem": {"id": 2}, "isenable": false, "level": "2"}]},
                 {"id": 8, "appnum": "sca", "caltype": "%1$s_sale", "entryentity": [{"id": 81, "seq": 1, "checkitem": {"id": 3}, "isenable": true, "level": "2"}]},
                 {"id": 9, "appnum": "aca", "caltype": "%1$s", "entryentity": [{"id": 91, "seq": 1, "checkitem": {"id": 2}, "isenable": true, "level": "1"}]}]},
             "form": {"id": "cad_checktasksetting", "kind": "bill", "app": "sca", "plugins": ["kd.macc.cad.formplugin.calc.CheckTaskSettingEditPlugin"],
               "params": {"calType": "%1$s", "calcParam": %2$s}},
             "steps": %3$s}""".formatted(calType, calcParam, steps);
    }

    /**
     * The cost type id is given as the string "801"; the started calcParam later shows it as the
     * number 801.
     */
    private static final String STD_PARAM = "{\"costTypeId\": \"801\", \"scopetype\": 1, \"matids\": [501, 502], \"checkType\": 2}";

    @Test
    void listsTheEnabledChecksOfTheCalculation() {
        // With STD_PARAM, only enabled rows of the "sca" templates appear: item 1 from task 7 and
        // item 3 from the "_sale" task 8. Item 2 is left out because it is disabled in task 7 and
        // belongs to the "aca" task 9. The rows are renumbered 1 and 2, ticked, and keep their
        // source level. With onlyConfigCalc true, only item 3 from the "_sale" task remains.
        expect(scenario("cad_stdcalcnew", STD_PARAM, "[[\"print\"]]"), "data {\"entryentity\":[{\"seq\":1,\"checkitem\":1,\"ischeck\":true,"
                + "\"level\":\"1\"},{\"seq\":2,\"checkitem\":3,\"ischeck\":true,\"level\":\"2\"}]}");
        expect(scenario("cad_stdcalcnew", "{\"onlyConfigCalc\": true}", "[[\"print\"]]"),
                "data {\"entryentity\":[{\"seq\":1,\"checkitem\":3,\"ischeck\":true,\"level\":\"2\"}]}");
    }

    @Test
    void ticksAllOrNone() {
        // Unticking everything and pressing start gives the "nothing to check" tip instead of
        // opening a form; ticking all restores both rows as true.
        expect(scenario("cad_stdcalcnew", STD_PARAM, "[[\"click\", \"cancelselectall\"], [\"print\"], [\"click\", \"btnstart\"], [\"click\", \"selectall\"], [\"print\"]]"),
                "data {\"entryentity\":[{\"seq\":1,\"checkitem\":1,\"ischeck\":false,\"level\":\"1\"},{\"seq\":2,\"checkitem\":3,\"ischeck\":false,\"level\":\"2\"}]}",
                "tip: 当前没有需要检查的合法性检查项。",
                "data {\"entryentity\":[{\"seq\":1,\"checkitem\":1,\"ischeck\":true,\"level\":\"1\"},{\"seq\":2,\"checkitem\":3,\"ischeck\":true,\"level\":\"2\"}]}");
    }

    @Test
    void startsTheCheckOfTheCalculation() {
        // The started calcParam merges the ticked item ids [1,3] into the given parameters and
        // adds false or 0 for each flag the caller left out. Each start also writes an operation
        // log line for the settings form.
        expect(scenario("cad_stdcalcnew", STD_PARAM, "[[\"click\", \"btnstart\"]]"),
                "open cad_taskprogresss {\"calcParam\":{\"calcCurLevel\":false,\"checkItemIdSet\":[1,3],\"checkType\":2,\"costTypeId\":801,"
                        + "\"matids\":[501,502],\"onlyConfigCalc\":false,\"onlyNoneConfigCalc\":false,\"priceprecision\":0,\"recordCount\":0,"
                        + "\"scopetype\":1,\"startBomRuleCalc\":false,\"startRouteRuleCalc\":false,\"trackCalc\":false}}",
                "log cad_checktasksetting 合法性检查: 卷算合法性检查");
        // A cost-update type opens the update progress form instead, with checkItemIds, opMode "1"
        // and a task id the scenario assigns.
        expect(scenario("cad_costupdatenew", "{\"srcCostTypeId\": 801, \"tarCostTypeId\": 802}", "[[\"click\", \"btnstart\"]]"),
                "open cad_costupdateprogress {\"params\":{\"checkItemIds\":[1,3],\"effectTime\":0,\"opMode\":\"1\",\"srcCostTypeId\":801,"
                        + "\"tarCostTypeId\":802,\"taskId\":900000001}}", "log cad_checktasksetting 合法性检查: 更新合法性检查报告");
        // For the finish-settlement wizard, calcParam is passed as a JSON string rather than an
        // object, with checkMode 1 and the ticked items as checkItemList.
        expect(scenario("sca_finishcalwizards", "{\"org\": 100}", "[[\"click\", \"btnstart\"]]"),
                "open sca_taskrunning {\"calcParam\":\"{\\\"org\\\":100,\\\"checkConfigId\\\":null,\\\"checkMode\\\":1,\\\"calType\\\":"
                        + "\\\"sca_finishcalwizards\\\",\\\"checkItemList\\\":[1,3]}\",\"taskConfigId\":900000002,\"taskRecordId\":900000002,"
                        + "\"checkReportId\":900000001}", "log cad_checktasksetting 合法性检查: 完工产品结算合法性检查");
    }
}
