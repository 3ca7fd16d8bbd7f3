/*
 * Stand-in for the platform's query filter, evaluated in memory on DynamicObjects. A property
 * path walks through references; a path through an entry collection matches when any row does.
 * "and"/"or" chain on this filter and return it; as in the platform's SQL, "and" binds tighter
 * than "or", and a filter passed in is one group.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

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

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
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

    /** Evaluates this filter and its chained filters, "and" before "or": a or b and c is a or (b and c). */
    public boolean test(DynamicObject obj) {
        boolean result = false;
        boolean group = testSelf(obj);
        for (Object[] nest : nests) {
            if ("and".equals(nest[0])) {
                group = group && ((QFilter) nest[1]).test(obj);
            } else {
                result = result || group;
                group = ((QFilter) nest[1]).test(obj);
            }
        }
        return result || group;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if ("1".equals(property) && value != null) {
            return compare(1, value) == 0;
        }
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object candidate : found) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current != null && "id".equals(path)) {
                out.add(current);
            }
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getValues().containsKey(path) || path.indexOf('.') < 0) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.get("fbasedataid") != null ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            return;
        }
        collect(head, path.substring(dot + 1), out);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                // Here a like pattern becomes a Java regular expression, so characters such as a
                // dot or bracket in the value act as regex syntax, while the SQL LIKE that the
                // platform's filter produces treats them literally.
                return actual != null && text(actual).matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            case "is null":
                return isEmptyValue(actual);
            case "is not null":
                return !isEmptyValue(actual);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> options;
        if (value instanceof Collection) {
            options = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            options = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            options = list;
        } else {
            options = Collections.singletonList(value);
        }
        for (Object option : options) {
            if (compare(actual, option) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmptyValue(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static String text(Object v) {
        Object n = normalize(v);
        return n == null ? "" : n.toString();
    }

    /** Compares a stored value with a filter value; a missing value counts as 0, false or "". */
    static int compare(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            if (a == null || b == null) {
                return a == b ? 0 : (a == null ? -1 : 1);
            }
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a == null && b instanceof Number) {
            return BigDecimal.ZERO.compareTo(nb);
        }
        if (a == null && "0".equals(b)) {
            // an unset flag or number field holds its default, which the code filters as "0"
            return 0;
        }
        if (b == null && a instanceof Number) {
            return na.compareTo(BigDecimal.ZERO);
        }
        return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
    }

    private static boolean bool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String t = v.toString();
        return "1".equals(t) || "true".equalsIgnoreCase(t);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
