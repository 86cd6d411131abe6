/*
 * Stand-in for the host platform's API: a query condition, evaluated in memory by the host's
 * store. Nested conditions join left to right with and/or.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean all) {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The conditions this one joins with "and", each on its own; one with an "or" stays whole. */
    public List<QFilter> recombine() {
        List<QFilter> out = new ArrayList<>();
        if (nests.stream().anyMatch(n -> "or".equals(n.op))) {
            out.add(this);
            return out;
        }
        out.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            out.addAll(nest.filter.recombine());
        }
        return out;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    private static final Pattern TERM = Pattern.compile(
            "\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|not in|in|not like|like|is not null|is null)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);

    /** Parses "field op ?" terms joined by and/or; "1=0" and "1=1" are constant conditions. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int p = 0;
        for (String part : parts) {
            String op = "and";
            String term = part.trim();
            if (result != null) {
                op = term.substring(0, term.indexOf(' ')).toLowerCase();
                term = term.substring(op.length()).trim();
            }
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot read filter: " + expression);
            }
            String raw = m.group(3);
            Object value;
            if ("?".equals(raw)) {
                value = params[p++];
            } else if (raw.startsWith("'") && raw.endsWith("'") && raw.length() > 1) {
                value = raw.substring(1, raw.length() - 1);
            } else if (raw.matches("-?\\d+")) {
                value = Long.valueOf(raw);
            } else {
                value = raw.isEmpty() ? null : raw;
            }
            QFilter f = new QFilter(m.group(1), m.group(2), value);
            if (result == null) {
                result = f;
            } else if ("or".equals(op)) {
                result.or(f);
            } else {
                result.and(f);
            }
        }
        return result;
    }

    /** A filter from its serialized text, which here is its "field op value" expression. */
    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    /** Evaluates this condition with its nests; the getter reads a property of one row. */
    public boolean test(Function<String, Object> getter) {
        boolean result = testOwn(getter);
        for (QFilterNest nest : nests) {
            boolean other = nest.filter.test(getter);
            result = "or".equals(nest.op) ? result || other : result && other;
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> getter) {
        Object left = property.matches("-?\\d+") ? Long.valueOf(property) : getter.apply(property);
        left = Values.plain(left);
        switch (cp) {
            case "=":
                // A missing value also equals a 0 value here, whereas a database comparison with
                // null is never true.
                return Values.same(left, value) || unsetAsZero(left, value);
            case "!=":
            case "<>":
                return !Values.same(left, value) && !unsetAsZero(left, value);
            case ">":
                return left != null && Values.compare(left, value) > 0;
            case ">=":
                return left != null && Values.compare(left, value) >= 0;
            case "<":
                return left != null && Values.compare(left, value) < 0;
            case "<=":
                return left != null && Values.compare(left, value) <= 0;
            case "in":
                return Values.in(left, value);
            case "not in":
                return !Values.in(left, value);
            case "like":
            case "ftlike":
                return left != null && like(left.toString(), String.valueOf(value));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(value));
            case "is null":
                // An empty string or a 0 also counts as null here, whereas a database "is null"
                // test matches only a missing value, and "is not null" below differs in the same
                // way.
                return left == null || "".equals(left) || Long.valueOf(0).equals(left);
            case "is not null":
                return !(left == null || "".equals(left) || Long.valueOf(0).equals(left));
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    /** An unset reference or number is stored as 0: it equals a 0 value. */
    private static boolean unsetAsZero(Object left, Object value) {
        return left == null && value instanceof Number && ((Number) value).longValue() == 0L;
    }

    private static boolean like(String text, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches("(?s)" + regex);
    }

    private static String show(Object v) {
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(show(o));
            }
            return "(" + String.join(",", items) + ")";
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                items.add(java.lang.reflect.Array.get(v, i));
            }
            return show(items);
        }
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return Values.text(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            sb.append(' ').append(show(value));
        }
        for (QFilterNest nest : nests) {
            String inner = nest.filter.toString();
            sb.append(' ').append(nest.op.toUpperCase()).append(' ')
                    .append(nest.filter.nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }
}
