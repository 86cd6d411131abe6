/* Stand-in for the host platform: value conversion and comparison shared by the in-memory store. */
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    /** A reference compares as its primary key. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static BigDecimal decimal(Object v) {
        v = plain(v);
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A primary key: a text that is not a number stays text (entity numbers), anything else is a long (0 for none). */
    public static Object key(Object v) {
        v = plain(v);
        return v instanceof String && !((String) v).isEmpty() && decimal(v) == null ? v : (Object) toLong(v);
    }

    public static long toLong(Object v) {
        BigDecimal d = decimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                if (s.length() == p.replace("'", "").length()) {
                    return f.parse(s);
                }
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    public static String text(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /** Loose equality: numbers by value, booleans against "1"/"true", dates by time. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? b == null || "".equals(b) : "".equals(a);
        }
        return compare(a, b) == 0;
    }

    /** Orders two values; numbers, dates and booleans by value, anything else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean in(Object v, Object list) {
        if (list instanceof Collection) {
            for (Object o : (Collection<?>) list) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (list != null && list.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(list);
            for (int i = 0; i < n; i++) {
                if (same(v, java.lang.reflect.Array.get(list, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, list);
    }
}
