/* Stand-in for the host platform's API: the base of an Excel export; flush stores the workbook with the file service. */
package kd.bos.mvc.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;

public class ExcelWriter {
    protected SXSSFWorkbook wb = new SXSSFWorkbook();

    protected SXSSFRow getRow(SXSSFSheet sheet, int row) {
        SXSSFRow r = sheet.getRow(row);
        return r == null ? sheet.createRow(row) : r;
    }

    protected SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int col, CellStyle style) {
        SXSSFCell cell = row.createCell(col);
        cell.setCellStyle(style);
        return cell;
    }

    /** Writes the workbook to the file service as fileName.xlsx and returns its url. */
    public String flush(MainEntityType type, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            wb.close();
            return FileServiceFactory.getAttachmentFileService().upload(fileName + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
