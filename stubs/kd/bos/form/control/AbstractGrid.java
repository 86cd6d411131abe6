/* Stand-in for the host platform's API: a grid of rows; the cell styles it is given are printed. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends kd.bos.form.container.Container {
    /** The coloured cells, one line: "row.field colour". */
    public void setCellStyle(List<CellStyle> styles) {
        List<String> shown = new ArrayList<>();
        for (CellStyle style : styles) {
            if (style.getForeColor() != null) {
                shown.add(style.getRow() + "." + style.getFieldKey() + " " + style.getForeColor());
            }
        }
        Host.print("cellstyle " + getKey() + " " + shown);
    }
}
