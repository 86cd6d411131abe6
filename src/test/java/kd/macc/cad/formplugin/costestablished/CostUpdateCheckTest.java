/*
 * Runs the legality check of the cost update progress form in the background and reads what it
 * writes into calculation task record 5. Because the check runs off the test thread, each test
 * waits for an endtime to be printed before it asserts.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.has;
import static kd.macc.cad.formplugin.costestablished.CostUpdateData.await;
import static kd.macc.cad.formplugin.costestablished.CostUpdateData.scenario;

import org.junit.jupiter.api.Test;

import host.Scenario;

class CostUpdateCheckTest {
    /**
     * The task record that the check fills with its items, progress and status.
     */
    private static final String TASK = ", \"cad_calctaskrecord\": [{\"id\": 5}]";

    @Test
    void checkWritesItsResultAndClosesTheTask() throws InterruptedException {
        // Mode 1 is the check; its source type 801 holds an effective cost for key column 901, and
        // the steps are empty because the work is background work.
        Scenario.run(scenario(TASK, CostUpdateProgressPluginTest.form(
                "{\"opMode\": \"1\", \"taskId\": 5, \"srcCostTypeId\": 801, \"keyColIds\": [901]}"), "[]"));
        // A passing item gives result 1, status 1 and a fail count of 0.
        has(await("\"endtime\""), "saved cad_calctaskrecord 5 ", "\"checkitem\":\"源成本类型物料成本\",\"result\":\"1\"", "\"status\":\"1\"", "\"failcheckcount\":0");
    }

    @Test
    void failedCheckMarksTheTaskFailed() throws InterruptedException {
        Scenario.run(scenario(TASK, CostUpdateProgressPluginTest.form(
                "{\"opMode\": \"1\", \"taskId\": 5, \"srcCostTypeId\": 809}"), "[]"));
        // Source type 809 is not in the data, so the task ends at progress 100 with status 2.
        has(await("\"endtime\""), "saved cad_calctaskrecord 5 ", "\"progress\":100,\"status\":\"2\"", "\"endtime\"");
    }
}
