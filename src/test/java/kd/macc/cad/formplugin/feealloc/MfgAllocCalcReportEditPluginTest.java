/*
 * Tests that the allocation calculation report shows each entry's bill type name taken from the
 * form metadata, and that a hyperlink on an entry opens the source bill for viewing.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;

import org.junit.jupiter.api.Test;

class MfgAllocCalcReportEditPluginTest {
    /**
     * Report 950 has rows that point to bill 800 of cad_basicalloc and bill 810 of
     * cad_mfgfeeallocco, plus one row with an empty type; meta supplies the type names.
     */
    private static String report(String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": {\"cad_basicalloc\": {\"name\": \"Basic allocation\"},"
                + " \"cad_mfgfeeallocco\": {\"name\": \"Cost center allocation\"}}, \"data\": {\"cad_alloccalcreport\": [{\"id\": 950, \"entryentity\": ["
                + "{\"id\": 951, \"bizbillid\": 800, \"billtypenum\": \"cad_basicalloc\"}, {\"id\": 952, \"bizbillid\": 810, \"billtypenum\": \"cad_mfgfeeallocco\"},"
                + " {\"id\": 953, \"billtypenum\": \"\"}]}]}, \"form\": {\"id\": \"cad_alloccalcreport\", \"kind\": \"bill\", \"plugins\": [\""
                + PKG + "MfgAllocCalcReportEditPlugin\"], \"pk\": 950, \"controls\": {\"entryentity\": \"EntryGrid\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void rowsShowTheNamesOfTheirBillTypes() {
        // The row with an empty billtypenum gets no billtype value.
        expect(report("[[\"print\"]]"), "data {\"id\":950,\"entryentity\":[{\"id\":951,\"bizbillid\":800,\"billtypenum\":\"cad_basicalloc\","
                + "\"billtype\":\"Basic allocation\"},{\"id\":952,\"bizbillid\":810,\"billtypenum\":\"cad_mfgfeeallocco\",\"billtype\":"
                + "\"Cost center allocation\"},{\"id\":953,\"billtypenum\":\"\"}]}");
    }

    @Test
    void hyperlinkOpensTheSourceBill() {
        // Row index 1 is entry 952, so cad_mfgfeeallocco opens on pk 810 in VIEW status with the
        // page id shown.
        expect(report("[[\"hyperlink\", \"entryentity\", 1]]"), "open cad_mfgfeeallocco {}", "  pk 810 VIEW page page1810");
    }
}
