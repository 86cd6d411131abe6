/*
 * Drives the exporter directly: cells are written by caption into the update or storage sheet, and
 * flush writes the workbook and returns its path. The test then checks cell values, number format,
 * borders and column widths in the file.
 */
package kd.macc.cad.formplugin.costestablished;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

class CostUpdateExporterTest {
    @TempDir
    Path files;

    @Test
    void writesCellsUnderTheirCaptions() throws Exception {
        // Captions for the update sheet, the storage sheet and an empty third list.
        CostUpdateExporter exporter = new CostUpdateExporter(List.of("Code", "A very long caption of twenty"), List.of("Qty"), List.of());
        // The last argument is the scale: 1234.5678 at 3 decimals is stored as 1234.568.
        exporter.writeLine_update("A very long caption of twenty", new BigDecimal("1234.5678"), 1, 3);
        // A null value becomes an empty text cell.
        exporter.writeLine_update("Code", null, 1, 0);
        // A Long goes in as the text "7", as checked below.
        exporter.writeLine_storage("Qty", 7L, 1, 0);
        // A caption that the update sheet does not have throws KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> exporter.writeLine_update("Qty", "x", 1, 0));
        assertEquals("caption有误。", e.getMessage());
        // host.files is set only for flush, which is where the file is written.
        System.setProperty("host.files", files.toString());
        String url = exporter.flush(new MainEntityType("cad_costupdateestablished"), "cells");
        System.clearProperty("host.files");
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            Sheet update = wb.getSheet("成本更新");
            // Header cells get thin bottom borders.
            assertEquals(BorderStyle.THIN, update.getRow(0).getCell(0).getCellStyle().getBorderBottom());
            // The four-letter Code column gets 256 × 8 × 2.
            assertEquals(256 * 8 * 2, update.getColumnWidth(0));
            // The 29-character caption gives 256 × 29 × 2.
            assertEquals(256 * 29 * 2, update.getColumnWidth(1));
            assertEquals("", update.getRow(1).getCell(0).getStringCellValue());
            assertEquals(1234.568, update.getRow(1).getCell(1).getNumericCellValue());
            // The number format carries three decimals to match the scale.
            assertEquals("_(#,##0.000_);_(-#,##0.000_)", update.getRow(1).getCell(1).getCellStyle().getDataFormatString());
            assertEquals("7", wb.getSheet("库存成本更新").getRow(1).getCell(0).getStringCellValue());
        }
    }
}
