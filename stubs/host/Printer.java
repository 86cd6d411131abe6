/* Stand-in for the host platform's API: prints data objects as compact JSON (references as their ids). */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class Printer {
    private Printer() {
    }

    public static Object plain(Object v, boolean top) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (!top) {
                return o.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            o.values().forEach((k, x) -> map.put(k, plain(x, false)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                list.add(x instanceof DynamicObject ? plain(x, true) : plain(x, false));
            }
            return list;
        }
        if (v instanceof java.util.Date || v instanceof java.math.BigDecimal) {
            return Values.text(v);
        }
        return v;
    }

    /** Filters as the host shows them: each as its text, joined by "; ". */
    public static String filters(Collection<kd.bos.orm.query.QFilter> filters) {
        List<String> shown = new ArrayList<>();
        filters.forEach(f -> shown.add(String.valueOf(f)));
        return String.join("; ", shown);
    }

    public static String json(Object v) {
        return JSON.toJSONString(plain(v, true));
    }
}
