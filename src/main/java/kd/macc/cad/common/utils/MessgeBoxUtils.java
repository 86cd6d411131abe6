package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * Message boxes with a detail list.
 */
public class MessgeBoxUtils {

    /** Shows the title with one detail line per row: operation, kind, text. */
    public static void showDetailsMessageBox(IFormView view, String operateName, String title, List<String[]> rows) {
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            lines.add(String.join(" ", row));
        }
        view.showMessage(title, String.join("\r\n", lines), MessageTypes.Default);
    }
}
