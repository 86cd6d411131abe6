/* Stand-in for the host platform's API: the cell styles of an export workbook. */
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;

    public ExportSheetStyle(Workbook wb) {
        this.headStyle = wb.createCellStyle();
        this.headStyle.setFont(wb.createFont());
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }
}
