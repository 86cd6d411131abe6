/* Stand-in for the host platform's API: the designer's expression editing in a text field: text inserted at the field's cursor, backspace before it, the cursor moved (the cursor is kept in the page cache; at the end of the text until moved). */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String value = text(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        view.getModel().setValue(fieldKey, value.substring(0, cursor) + text + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + text.length());
    }

    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String value = text(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        if (cursor > 0) {
            view.getModel().setValue(fieldKey, value.substring(0, cursor - 1) + value.substring(cursor));
            setCursorIndex(view, fieldKey, cursor - 1);
        }
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put("cursor." + fieldKey, String.valueOf(index));
    }

    private static String text(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String fieldKey, String value) {
        String cached = view.getPageCache().get("cursor." + fieldKey);
        return cached == null ? value.length() : Math.min(Integer.parseInt(cached), value.length());
    }
}
