package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * List column helpers.
 */
public class ListViewUtils {

    /**
     * Takes the columns with the given field keys out of the list being built. Returns the columns
     * as they were before, so a caller can set them back later.
     */
    public static List<IListColumn> hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> keys) {
        List<IListColumn> before = new ArrayList<>(args.getListColumns());
        List<IListColumn> shown = new ArrayList<>();
        for (IListColumn column : before) {
            if (!keys.contains(column.getListFieldKey())) {
                shown.add(column);
            }
        }
        args.setListColumns(shown);
        return before;
    }
}
