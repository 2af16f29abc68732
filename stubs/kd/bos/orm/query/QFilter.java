// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated for real against the store's data.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

import host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A condition written as text: "1 = 1", or "field op ?" with its parameter. */
    public static QFilter of(String expression, Object... params) {
        // Only "and" joins of single comparisons are parsed here; "or" or parentheses end up
        // inside the value or throw, where the platform's QFilter.of takes a full condition.
        String[] parts = expression.split("(?i)\\s+and\\s+");
        if (parts.length > 1) {
            // "a=? and b=?": each part takes its own parameters in order
            QFilter filter = null;
            int used = 0;
            for (String part : parts) {
                int n = part.length() - part.replace("?", "").length();
                QFilter f = of(part, java.util.Arrays.copyOfRange(params, used, used + n));
                used += n;
                filter = filter == null ? f : filter.and(f);
            }
            return filter;
        }
        Matcher m = Pattern.compile("\\s*(\\S+)\\s*(not in|in|not like|like|is not null|is null|>=|<=|!=|<>|=|>|<)\\s*(.*)", Pattern.CASE_INSENSITIVE).matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter not understood: " + expression);
        }
        String v = m.group(3).trim();
        Object value = "?".equals(v) ? params[0] : v.replaceAll("^'|'$", "");
        return new QFilter(m.group(1), m.group(2), value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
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

    /** The property paths this filter and its nests read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** Whether a record matches, with entry names bound to rows in {@code rows}; left to right, as written. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = testSelf(record, rows);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(record, rows);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> rows) {
        if (property.matches("\\d+") && value != null) {
            return compare(new BigDecimal(property), value, cp);
        }
        for (Object v : Store.resolve(record, property, rows)) {
            if (compare(v, value, cp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object left, Object right, String cp) {
        Object l = norm(left);
        switch (cp) {
            case "is null": return l == null || "".equals(l) || l instanceof String && ((String) l).trim().isEmpty();
            case "is not null": return !compare(left, right, "is null");
            case "in": return inList(l, right);
            case "not in": return !inList(l, right);
            case "like": return l != null && like(l.toString(), String.valueOf(right));
            case "not like": return l == null || !like(l.toString(), String.valueOf(right));
            default:
        }
        Integer c = order(l, norm(right));
        if (c == null) {
            return "!=".equals(cp) || "<>".equals(cp) ? !(l == null && norm(right) == null) : false;
        }
        switch (cp) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static boolean inList(Object l, Object right) {
        Collection<?> list = right instanceof Collection ? (Collection<?>) right
                : right instanceof Object[] ? Arrays.asList((Object[]) right)
                : right instanceof long[] ? Arrays.stream((long[]) right).boxed().toList() : Arrays.asList(right);
        for (Object r : list) {
            Integer c = order(l, norm(r));
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Compares two normalised values; numbers with numeric text, booleans with 1/0; null where they don't compare. */
    private static Integer order(Object l, Object r) {
        if (l == null || r == null) {
            return null;
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return bool(l) == bool(r) ? 0 : 1;
        }
        if (l instanceof BigDecimal || r instanceof BigDecimal) {
            try {
                return new BigDecimal(l.toString().trim()).compareTo(new BigDecimal(r.toString().trim()));
            } catch (NumberFormatException e) {
                return l.toString().compareTo(r.toString());
            }
        }
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        return l.toString().compareTo(r.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }

    public static final String equals = QCP.equals;
}
