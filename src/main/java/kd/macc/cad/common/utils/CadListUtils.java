package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists cut into batches.
 */
public class CadListUtils {

    /** The list in order, as lists of at most size items. */
    public static List<List<Object>> splitLists(List<Object> list, int size) {
        List<List<Object>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
