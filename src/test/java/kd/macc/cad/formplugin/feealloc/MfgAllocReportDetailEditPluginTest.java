/*
 * Tests the allocation report detail form: it loads the record named by the entryId parameter,
 * shows the sub cost center columns only when some row has one, and changes the starttime caption
 * for task 9.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;

import java.util.List;

import org.junit.jupiter.api.Test;

class MfgAllocReportDetailEditPluginTest {
    /**
     * params are the open parameters. When meta is false, subcostcenternum gets no basedata field
     * type. Record 901 has one row with sub cost center 41, and record 902 has none.
     */
    private static String detail(String params, boolean meta) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, " + (meta ? "\"meta\": {\"cad_allocreportdetail\": {\"entries\": {\"entryentity\":"
                + " {\"fields\": {\"subcostcenternum\": \"basedata\"}}}}}, " : "") + "\"data\": {\"cad_allocreportdetail\": [{\"id\": 901,"
                + " \"entryentity\": [{\"id\": 1, \"subcostcenternum\": {\"id\": 41}}, {\"id\": 2}]}, {\"id\": 902, \"entryentity\": [{\"id\": 3}]}]},"
                + " \"form\": {\"id\": \"cad_allocreportdetail\", \"kind\": \"bill\", \"plugins\": [\"" + PKG + "MfgAllocReportDetailEditPlugin\"],"
                + " \"params\": " + params + ", \"controls\": {\"starttime\": \"DateTimeEdit\"}}}";
    }

    @Test
    void opensTheRecordOfThePassedEntryForViewing() {
        expect(detail("{\"entryId\": 901}", true), "load cad_allocreportdetail 901 VIEW");
        // An entryId of 0 loads no record.
        List<String> lines = expect(detail("{\"entryId\": 0}", true));
        absent(lines, "load cad_allocreportdetail 0 VIEW");
    }

    @Test
    void subCostCenterColumnsShowOnlyWhenSomeRowHasOne() {
        // Task 9 also changes the caption of starttime.
        expect(detail("{\"entryId\": 901, \"taskname\": \"9\"}", true), "visible subcostcenternum = true",
                "visible subcostcentername = true", "caption starttime = 计算时间");
        // No row of record 902 has a sub cost center, so the column is hidden.
        expect(detail("{\"entryId\": 902}", true), "visible subcostcenternum = false");
        // Without the field metadata, the caption change for task 9 does not show.
        absent(expect(detail("{\"entryId\": 902, \"taskname\": \"9\"}", false)), "caption starttime = 计算时间");
    }
}
