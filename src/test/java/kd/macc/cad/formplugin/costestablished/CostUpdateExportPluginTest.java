/*
 * Tests the export form of the confirmation bill. It writes a price sheet and a storage sheet into
 * an Excel file in a temporary folder, downloads it and closes. Export parameter 1 leads through
 * cad_costupdatenew 1 to confirmation bill 7, whose rows the export reads. The other tests cover
 * the diff export, failures during and before the export, and the prompt on closing.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CostUpdateExportPluginTest {
    /**
     * Price precision 2 and amount precision 1 decide the rounding in the sheets. The auxiliary
     * value maps flex field f1 to assistant data 81, which with property 91 renders as Color:Red.
     */
    static final String DATA = """
            "bd_currency": [{"id": 1, "priceprecision": 2, "amtprecision": 1}],
            "cad_costtype": [{"id": 801, "currency": {"id": 1}}],
            "bd_material": [{"id": 501, "number": "M1", "name": "Mat 1", "modelnum": "X-1", "auxptyentry": [{"auxpty": {"id": 91}}]},
                            {"id": 502, "number": "M2", "name": "Mat 2"}],
            "bd_auxproperty": [{"id": 91, "name": "Color", "flexfield": "f1", "valuetype": 2}],
            "bos_assistantdata_detail": [{"id": 81, "name": "Red"}],
            "cad_element": [{"id": 51, "name": "Material"}],
            "cad_costupdatenew": [{"id": 1, "srccosttype": {"id": 801}, "updatebillid": 7}],
            "cad_costupdateestablished": [{"id": 7, "costupdateentry": [
              {"material": {"id": 501}, "auxprop": {"id": 71, "value": "{\\"f1\\":81}"}, "element": {"id": 51}, "oldprice": 10.0,
               "newprice": 12.345, "diffprice": 2.345, "srctype": "1"},
              {"material": {"id": 502}, "oldprice": 5.0, "newprice": 5.0, "diffprice": 0.0, "srctype": "2"}],
              "storagecostentry": [{"stormaterial": {"id": 501}, "qty": 4.0, "storoldprice": 10.0, "stornewprice": 12.345,
               "oldcost": 40.0, "newcost": 49.38, "diffcost": 9.38}]}]""";
    /**
     * A fresh folder for each test, which JUnit removes afterwards.
     */
    @TempDir
    Path files;

    @BeforeEach
    void folder() {
        // host.files sends the written file into the temporary folder.
        System.setProperty("host.files", files.toString());
    }

    @AfterEach
    void noFolder() {
        // Cleared after each test so the folder setting does not reach other tests.
        System.clearProperty("host.files");
    }

    static String scenario(String type, String moreData, String steps) {
        // Params name the page, the update bill, the file name and the export type, all or diff.
        return "{" + CostUpdateData.META + "\"data\": {" + DATA + moreData + "}, \"form\": {\"id\": \"cad_costupdate_export\", \"kind\": \"form\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.CostUpdateExportPlugin\"],"
                + "\"params\": {\"pageid\": \"page1\", \"updatebillid\": 1, \"fileName\": \"out\", \"type\": \"" + type + "\"},"
                + "\"controls\": {\"progressbarap\": \"ProgressBar\", \"total\": \"Label\", \"complete\": \"Label\"}}, \"steps\": " + steps + "}";
    }

    /**
     * Waits until the download urls are cached, then advances the progress bar once.
     */
    private static final String DOWNLOAD = "[[\"wait\", \"urls\"], [\"progress\", \"progressbarap\"]]";

    @Test
    void exportWritesBothSheetsAndDownloads() throws Exception {
        String file = new File(files.toFile(), "out.xlsx").toString();
        // Both confirmation rows are counted; after the download the form closes, and the bar
        // shows 50.
        expect(scenario("all", "", DOWNLOAD), "label total = 2", "label complete = 1", "download " + file, "closed",
                "progress progressbarap 50");
        try (Workbook wb = WorkbookFactory.create(new File(file))) {
            // Sheets are looked up by their captions.
            Sheet update = wb.getSheet("成本更新");
            // 12.345 and 2.345 round to 12.35 and 2.35 at price precision 2, and source type 1
            // gets its own label.
            assertEquals("M1|Mat 1|X-1|Color:Red|||Material||10.0|12.35|2.35|成本更新单", row(update, 1));
            // Material 502 has no auxiliary or element, so those cells are empty, and source type
            // 2 gets the other label.
            assertEquals("M2|Mat 2|||||||5.0|5.0|0.0|相关影响", row(update, 2));
            // At amount precision 1, 49.38 and 9.38 become 49.4 and 9.4.
            assertEquals("|||M1|Mat 1|X-1|||||||10.0|12.35|4.0|40.0|49.4|9.4", row(wb.getSheet("库存成本更新"), 1));
        }
    }

    @Test
    void diffExportKeepsChangedRowsOnly() throws Exception {
        expect(scenario("diff", "", DOWNLOAD), "label total = 2", "closed");
        try (Workbook wb = WorkbookFactory.create(new File(files.toFile(), "out.xlsx"))) {
            // Last row index 1 means the header plus one row: material 502, whose price difference
            // is 0, is left out.
            assertEquals(1, wb.getSheet("成本更新").getLastRowNum());
        }
    }

    @Test
    void failedExportIsShownOnTheOpeningPage() {
        // An entry whose old price is parsed as a whole number makes the export fail on a cast,
        // and the failure is shown before the form closes.
        expect(scenario("all", ", \"cad_costupdateestablished\": [{\"id\": 7, \"costupdateentry\": [{\"oldprice\": 10}]}]",
                "[[\"wait\", \"errors\"], [\"progress\", \"progressbarap\"]]"),
                "error: 导出失败：class java.lang.Long cannot be cast to class java.math.BigDecimal (java.lang.Long and "
                        + "java.math.BigDecimal are in module java.base of loader 'bootstrap')。", "closed");
    }

    @Test
    void missingConfirmationBillFailsTheOpening() {
        // Update bill 9 has no confirmation, so opening fails and no urls are cached.
        expect(scenario("all", ", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"updatebillid\": 9}]", "[[\"cache\", \"urls\"]]"),
                "error: 导出异常，详情查看日志分析。", "cache urls = null");
    }

    @Test
    void closingAsksFirst() {
        // Quitting during the export asks first, and the first close is cancelled. The Yes answer
        // then closes the form.
        List<String> lines = expect(scenario("all", "", "[[\"wait\", \"urls\"], [\"quit\"], [\"answer\", \"Yes\"]]"),
                "confirm(CLOSE_CONFIRMED): 正在执行引出数据，关闭将终止引出数据，您确认关闭吗？", "cancelled close", "closed");
        // Closing is the last thing printed.
        assertEquals("closed", lines.get(lines.size() - 1));
    }

    /**
     * Joins a row's cells with bars; only cells that exist are joined, so empty fields in the
     * expected strings are cells written with empty text.
     */
    static String row(Sheet sheet, int r) {
        java.util.StringJoiner cells = new java.util.StringJoiner("|");
        // getRow gives null for a row that was never written, and forEach then throws.
        sheet.getRow(r).forEach(c -> cells.add(c.toString()));
        return cells.toString();
    }
}
