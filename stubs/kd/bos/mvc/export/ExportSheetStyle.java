/* Stand-in for the host platform's API: the cell styles of an Excel export. */
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final SXSSFWorkbook wb;
    private CellStyle textStyle;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public CellStyle getTitleStyle(String align) {
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }

    public CellStyle getTextStyle(String align) {
        if (textStyle == null) {
            textStyle = wb.createCellStyle();
            textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        }
        return textStyle;
    }
}
