/*
 * Writes cost update details to an Excel workbook with two sheets, "cost update" and "stock cost
 * update", using the workbook that ExcelWriter holds. The constructor writes a bordered header row
 * 0 on each sheet from the caption lists. Callers then place values by caption and row. Decimals
 * are written as rounded numbers with a cached thousands-separator format per precision, and
 * anything else is written as text.
 */
package kd.macc.cad.formplugin.costestablished;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出成本更新明细
 */
public class CostUpdateExporter extends ExcelWriter {

    private SXSSFSheet sheet_update, sheet_storage;
    private ExportSheetStyle styles;
    private List<String> captions_update;
    private List<String> captions_storage;

    /**
     * 初始化表头
     *
     * @param captions_update  成本更新页字段标题
     * @param captions_storage 库存成本更新页字段标题
     * @param captions_prod    未使用
     */
    public CostUpdateExporter(List<String> captions_update, List<String> captions_storage, List<String> captions_prod) {
        // wb is the inherited workbook, so both sheets and all styles belong to it.
        sheet_update = wb.createSheet(ResManager.loadKDString("成本更新", "CostUpdateExporter_0", "macc-cad-formplugin", new Object[0]));
        sheet_storage = wb.createSheet(ResManager.loadKDString("库存成本更新", "CostUpdateExporter_4", "macc-cad-formplugin", new Object[0]));
        this.captions_update = captions_update;
        this.captions_storage = captions_storage;
        styles = new ExportSheetStyle(wb);
        createHeader(sheet_update, captions_update);
        createHeader(sheet_storage, captions_storage);
    }

    private void createHeader(SXSSFSheet sheet, List<String> captions) {
    	for (int col = 0; col < captions.size(); col++) {
            creatHeaderCell(sheet, captions.get(col), col);
        }
    }

    private void creatHeaderCell(SXSSFSheet sheet, String caption, int col) {
        String align = "default";
        CellStyle cellStyle = styles.getTitleStyle(align);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        SXSSFCell cell = createCell(wb, getRow(sheet, 0), col, cellStyle);
        cell.setCellValue(caption);
        // Width is in 1/256-character units, doubled, at least 8 and at most 120 characters; a
        // 4-char caption gives 256*8*2=4096, and a 70-char caption would give 35840 but is capped
        // at 30720.
        sheet.setColumnWidth(col, Math.min(256 * Math.max(caption.length(), 8) * 2, 256 * 120));
    }

    /**
     * 写入明细信息
     *
     * @param caption 标题，需要与captions匹配
     * @param value   内容
     * @param row     写入行
     */
    public void writeLine_update(String caption, Object value, int row, int precision) {
        // The column is the caption's position in the header list; an unknown caption throws
        // instead of writing. Row 0 holds the header.
        int col = captions_update.indexOf(caption);
        if (col == -1)
            throw new KDBizException(ResManager.loadKDString("caption有误。", "CostUpdateExporter_3", "macc-cad-formplugin", new Object[0]));
        creatValueCell(sheet_update, value, row, col, precision);
    }

    /**
     * 写入明细信息
     *
     * @param caption 标题，需要与captions匹配
     * @param value   内容
     * @param row     写入行
     */
    public void writeLine_storage(String caption, Object value, int row, int precision) {
        int col = captions_storage.indexOf(caption);
        if (col == -1)
            throw new KDBizException(ResManager.loadKDString("caption有误。", "CostUpdateExporter_3", "macc-cad-formplugin", new Object[0]));
        creatValueCell(sheet_storage, value, row, col, precision);
    }

    private void creatValueCell(SXSSFSheet sheet, Object value, int row, int col, int precision) {
        String align = "default";
        // BigDecimal is rounded HALF_UP to the precision before it becomes a double; for example,
        // 12.345 at precision 2 is written as 12.35.
        if (value instanceof BigDecimal) {
            SXSSFCell cell = createCell(wb, getRow(sheet, row), col, getDecimalStyle(wb, precision));
            cell.setCellType(CellType.NUMERIC);
            Double dValue = Double.parseDouble(((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP).toPlainString());
            cell.setCellValue(dValue);
        } else {
            // Non-decimal values, including numbers of other types, are written as text, and null
            // becomes an empty string.
            createCell(wb, getRow(sheet, row), col, styles.getTextStyle(align))
                    .setCellValue(value == null ? "" : value.toString());
        }
    }


    /**
     * Shared by both sheets; precision records which scale decimalCellStyle was built for.
     */
    private CellStyle decimalCellStyle = null;
    private int precision = 0;

    // 按精度生成千分位数值格式，精度变化时重建样式
    private CellStyle getDecimalStyle(SXSSFWorkbook wb, int precision) {
        // A new style is created whenever the precision differs from the last call, so alternating
        // precisions create a new style on each switch.
        if (decimalCellStyle == null || this.precision != precision) {
            String format = "_(#,##0.00_);_(-#,##0.00_)";
            // Replaces ".00" in both parts; precision 3 gives "_(#,##0.000_);_(-#,##0.000_)", and
            // precision 0 gives "_(#,##0_);_(-#,##0_)".
            format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
            decimalCellStyle = wb.createCellStyle();
            decimalCellStyle.setDataFormat(wb.createDataFormat().getFormat(format));
            decimalCellStyle.setAlignment(HorizontalAlignment.RIGHT);
            this.precision = precision;
        }
        return decimalCellStyle;
    }

}
