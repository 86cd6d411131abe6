/*
 * Tests the progress form that runs a cost update or a legality check in the background. In update
 * mode it ends the old target costs, writes the new ones and the stock adjustments, marks the bill
 * updated and returns its task id. In check mode it fills a task record and opens the check report
 * when it reaches 100.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.costestablished.CostUpdateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostUpdateProgressPluginTest {
    /**
     * Shared with the check test. The run options go in jsonParams.params, and the update bill ids
     * go in params.
     */
    static String form(String params) {
        return "{\"id\": \"cad_costupdateprogress\", \"kind\": \"form\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.CostUpdateProgressPlugin\"],"
                + "\"jsonParams\": {\"params\": " + params + "}, \"params\": {\"updateBillIds\": [1]},"
                + "\"controls\": {\"progressbarap\": \"ProgressBar\", \"percent\": \"Label\"}}";
    }

    @Test
    void updateRunsInTheBackgroundAndReturnsItsTask() {
        // The form starts at 0 and returns success with its task id before closing.
        List<String> lines = expect(scenario("", form("{\"opMode\": \"2\"}"),
                "[[\"progress\", \"progressbarap\"], [\"wait\", \"startprogress\", \"false\"], [\"progress\", \"progressbarap\"]]"),
                "percent progressbarap = 0 进行中...", "return {\"startprogress\":\"successful\",\"taskid\":\"900000006\"}", "closed");
        // The old target cost 1002 of type 802 gets a new expiry date.
        has(lines, "saved cad_matcostinfo 1002 ", "\"costtype\":802", "\"expdate\":\"20");
        // A new type 802 cost for key column 901 carries the source cost of 12.5.
        has(lines, "saved cad_matcostinfo ", "\"material\":501,\"keycolid\":901,\"expdate\":\"2999-12-31\",\"costtype\":802", "\"standardcost\":\"12.5\"");
        // The stock adjustment of 10 is 4 in stock times the difference of 2.5.
        has(lines, "saved cal_costadjust ", "\"material\":501,\"adjustamt\":\"10\"");
        // The bill is marked updated and linked to the new confirmation bill.
        has(lines, "saved cad_costupdatenew 1 ", "\"updatestatus\":\"Y\"", "\"updatebillid\":900000007");
    }

    @Test
    void attachedTargetTypesGetTheSourceCostsToo() {
        // Type 803 is attached as a further target of the same bill.
        String attached = ", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802}, \"billstatus\": \"C\","
                + " \"entryentity\": [{\"material\": {\"id\": 501}}], \"attachtargetcosttype\": [{\"fbasedataid\": {\"id\": 803}}]}]";
        List<String> lines = expect(scenario(attached, form("{\"opMode\": \"2\"}"), "[[\"wait\", \"startprogress\", \"false\"]]"));
        // Type 803 gets the same 12.5 source cost.
        has(lines, "saved cad_matcostinfo ", "\"material\":501,\"keycolid\":901,\"expdate\":\"2999-12-31\",\"costtype\":803", "\"standardcost\":\"12.5\"");
    }

    @Test
    void failedUpdateReturnsItsMessage() {
        // Source type 809 does not exist.
        String noSource = ", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 809}, \"targetcosttype\": {\"id\": 802}}]";
        // The failure is returned under tip_fail together with its task id, and the form closes.
        expect(scenario(noSource, form("{\"opMode\": \"2\"}"), "[[\"wait\", \"tip_fail\"], [\"progress\", \"progressbarap\"]]"),
                "return {\"tip_fail\":\"成本更新出错：源成本类型不存在。。\",\"taskid\":\"900000005\"}", "closed");
    }

    @Test
    void checkModeOpensTheCheckReportAtTheEnd() throws InterruptedException {
        String task = ", \"cad_calctaskrecord\": [{\"id\": 5}]";
        // Key column 903 has no effective cost under type 801. When progress reaches 100 the form
        // closes and opens the check report.
        expect(scenario(task, form("{\"opMode\": \"1\", \"taskId\": 5, \"srcCostTypeId\": 801, \"keyColIds\": [901, 903]}"),
                "[[\"wait\", \"progress\", \"100\"], [\"progress\", \"progressbarap\"]]"),
                "label percent = 100%", "closed", "open cad_calctaskrecord {} caption 更新合法性检查", "progress progressbarap 99");
        // The check item fails with 903 listed, and the task ends at 100 with status 2.
        has(CostUpdateData.await("\"endtime\""), "saved cad_calctaskrecord 5 ", "\"result\":\"2\",\"detail\":\"以下计算维度在源成本类型中没有生效的物料成本：[903]\"",
                "\"progress\":100,\"status\":\"2\"");
    }
}
