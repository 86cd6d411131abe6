/*
 * Checks the rollup result form, which shows the run's counts from its params and opens follow-up
 * reports. Task and check-task ids arrive as strings and are shown as references. Report buttons
 * gather the run's materials, configured codes and track numbers from the result tables of task 11
 * and pass them to the standard-cost reports.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class StandCostCalResultPluginTest {
    /**
     * Counts and ids come in as form params, with ids as strings; only the steps vary per test.
     */
    private static String scenario(String steps) {
        return """
            {"data": {"cad_costtype": [{"id": 801, "name": "Standard", "type": "1"}],
               "cad_calctaskrecord": [{"id": 11, "taskname": "卷算"}, {"id": 12, "taskname": "卷算合法性检查"}],
               "cad_stdcalcrecord": [{"id": 31, "name": "R1"}],
               "cad_calcsimulationresult": [{"id": 41, "task": 11, "material": 501, "configuredcode": 0, "tracknumber": 0, "calcrecord": {"id": 31}}],
               "cad_trackstdcalcresult": [{"id": 42, "task": 11, "material": 502, "configuredcode": 61, "tracknumber": 71}],
               "cad_calcpurprices": [{"id": 43, "task": 11, "material": 501, "configuredcode": 0, "tracknumber": 0}]},
             "form": {"id": "cad_stdcalcresult", "kind": "form", "plugins": ["kd.macc.cad.formplugin.calc.StandCostCalResultPlugin"],
               "refs": {"costtype": "cad_costtype", "task": "cad_calctaskrecord", "checktask": "cad_calctaskrecord"},
               "controls": {"labsuccesscount": "Label", "labfailcheckcount": "Label", "labremcheckcount": "Label", "labfailmatcount": "Label",
                 "btncaclresutl": "Button", "btncheckresutl": "Button", "btnstdcostrpt": "Button", "btnstdcostlevelrpt": "Button",
                 "btnfinalstdanalysisrpt": "Button"},
               "params": {"successCount": 2, "failCheckCount": 0, "failMatCount": 1, "remaindCheckCount": 3, "taskId": "11",
                 "checkTaskId": "12", "costTypeId": "801"}},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void showsTheRunSummary() {
        // Each label shows its param count. The task, check task and cost type ids are loaded into
        // their reference fields as numbers.
        expect(scenario("[[\"print\"]]"), "label labsuccesscount = 2", "label labfailcheckcount = 0", "label labremcheckcount = 3",
                "label labfailmatcount = 1", "data {\"costtype\":801,\"checktask\":12,\"task\":11}");
    }

    @Test
    void opensTheRunReports() {
        // Each button opens the task record form, titled as the rollup or check report, in ADDNEW
        // mode on task 11 or 12.
        expect(scenario("[[\"button\", \"btncaclresutl\"], [\"button\", \"btncheckresutl\"]]"),
                "open cad_calctaskrecord {} caption 卷算报告", "  pk 11 ADDNEW", "open cad_calctaskrecord {} caption 卷算合法性检查报告", "  pk 12 ADDNEW");
    }

    @Test
    void opensTheStandardCostReportsOnTheRunsMaterials() {
        // Materials come from three result tables of task 11. Material 501 appears twice but is
        // listed once, giving [501,502]. Configured codes [0,61] and track numbers [0,71] follow
        // the same order. The record name "R1" comes from record 31, which the simulation result
        // points to.
        List<String> lines = expect(scenario("[[\"button\", \"btnstdcostrpt\"], [\"button\", \"btnfinalstdanalysisrpt\"], [\"button\", \"btnstdcostlevelrpt\"]]"));
        String ids = "\"matIds\":\"[501,502]\",\"configuredCodeIds\":\"[0,61]\",\"trackNumberIds\":\"[0,71]\",\"calcrecord\":\"R1\"";
        // Only the part before the query date value is compared for each report.
        contains(lines, "open cad_stdrpt {" + ids + "} filter {\"costtype\":801,\"querydate\":");
        contains(lines, "open cad_finalstdanalysisrpt {\"fromType\":\"calc\"," + ids + "} filter {\"costtype_a\":801,\"querydate\":");
        contains(lines, "open cad_stdcostlevelrptnew {" + ids + ",\"param\":\"{\\\"materialgrpstd\\\":730148448254487552,\\\"querydate\\\":");
        contains(lines, "\\\"mulmaterial\\\":[501,502],\\\"costtype\\\":801,\\\"multracknumber\\\":[0,71]}\"}");
    }
}
