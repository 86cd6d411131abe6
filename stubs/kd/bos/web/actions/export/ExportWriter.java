/* Stand-in for the host platform's API: writes an export sheet: a header of four rows (fields, captions, two blank), then one row per entry row of each bill. */
package kd.bos.web.actions.export;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportWriter {
    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        if (format == null) {
            return;
        }
        Row keys = sheet.createRow(0);
        Row captions = sheet.createRow(1);
        List<String> fields = format.getFields();
        for (int i = 0; i < fields.size(); i++) {
            keys.createCell(i).setCellValue(fields.get(i));
            Cell caption = captions.createCell(i);
            caption.setCellValue(i < format.getCaptions().size() ? format.getCaptions().get(i) : fields.get(i));
            caption.setCellStyle(styles.getHeadStyle());
        }
    }

    /** Writes the bill from the row; the number of rows written. */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex,
                                ExportWriterFormat format, Boolean exportPk, String fileName, Boolean withEntry) {
        JSONArray entries = bill.getJSONArray("entryentity");
        int count = Math.max(1, entries == null ? 0 : entries.size());
        for (int r = 0; r < count; r++) {
            Row row = sheet.createRow(rowIndex + r);
            JSONObject entry = entries == null || entries.isEmpty() ? new JSONObject() : entries.getJSONObject(r);
            List<String> fields = format.getFields();
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.get(i);
                Object value = field.startsWith("entryentity.") ? read(entry, field.substring(12))
                        : r == 0 ? read(bill, field) : null;
                if (value != null) {
                    row.createCell(i).setCellValue(String.valueOf(value));
                }
            }
        }
        return count;
    }

    private static Object read(JSONObject object, String path) {
        Object value = object;
        for (String part : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(part) : null;
        }
        return value;
    }
}
