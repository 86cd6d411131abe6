/*
 * Tests the allocation report bill. Its header labels are filled from usetime and the counts in
 * the pageparam JSON, task 9 changes the captions, and a hyperlink on an entry opens the detail
 * form when a detail record exists.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgAllocReportEditPluginTest {
    /**
     * pageparam is a JSON string that holds the counts. Entry 901 has a detail record and entry
     * 902 does not.
     */
    private static final String REPORT = ", \"cad_allocreport\": [{\"id\": 900, \"taskname\": \"9\", \"usetime\": \"3\", \"org\": {\"id\": 100},"
            + " \"pageparam\": \"{\\\"failCenterCount\\\": 1, \\\"checkUnPassCount\\\": 0, \\\"successCenterCount\\\": 2, \\\"successCostObjCount\\\": 5}\","
            + " \"entryentity\": [{\"id\": 901}, {\"id\": 902}]}], \"cad_allocreportdetail\": [{\"id\": 901}]";

    /**
     * formRest is added inside the form object, so it must start with a comma.
     */
    private static String report(String formRest, String steps) {
        return scenario(base(true) + REPORT, "{\"id\": \"cad_allocreport\", \"kind\": \"bill\", \"app\": \"sca\", \"plugins\": [\""
                + PKG + "MfgAllocReportEditPlugin\"], \"controls\": {\"entryentity\": \"EntryGrid\", \"labusetime\": \"Label\","
                + " \"failcentercount\": \"Label\", \"checkunpasscount\": \"Label\", \"successcentercount\": \"Label\","
                + " \"successcostobjcount\": \"Label\", \"starttime\": \"DateTimeEdit\", \"allocresult\": \"ComboEdit\"}" + formRest + "}", steps);
    }

    @Test
    void headerShowsTimesCountsAndCalculationCaptions() {
        // With pk 900 and task 9, the counts come from pageparam, and the multi-factory account
        // shows manuorg.
        expect(report(", \"pk\": 900, \"params\": {\"taskname\": \"9\"}", "[]"), "caption 计算报告", "label labusetime = 3",
                "label failcentercount = 1", "label successcostobjcount = 5", "visible manuorg = true",
                "caption starttime = 计算时间", "caption allocresult = 处理结果");
        // A report with usetime 0 and an empty pageparam prints only the default reporttype.
        expect(report(", \"values\": {\"usetime\": \"0\", \"pageparam\": \"\"}", "[[\"print\"]]"),
                "data {\"usetime\":\"0\",\"pageparam\":\"\",\"reporttype\":\"分配报告\"}");
    }

    @Test
    void hyperlinkOpensTheDetailWhenItExists() {
        // Only the click on entry 901 is expected to open the detail, carrying task 9 and its
        // caption.
        expect(report(", \"pk\": 900, \"params\": {\"taskname\": \"9\"}", "[[\"hyperlink\", \"entryentity\", 0], [\"hyperlink\", \"entryentity\", 1]]"),
                "open cad_allocreportdetail {\"entryId\":901,\"taskname\":\"9\"} caption 计算报告检查明细");
        // Without the taskname param, only entryId is passed.
        expect(report(", \"pk\": 900", "[[\"hyperlink\", \"entryentity\", 0]]"), "open cad_allocreportdetail {\"entryId\":901}");
    }
}
