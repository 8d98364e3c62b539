// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition, evaluated by the in-memory store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.datastore.DataStore;

/**
 * "property op value", followed by and/or nests. and/or change this filter and return it; a filter given to
 * and/or is one bracketed group. Over a nest chain AND binds tighter than OR, as in the SQL it stands for.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        if (!Arrays.asList("=", "!=", "<", "<=", ">", ">=", "in", "not in", "like", "is null", "is not null")
                .contains(this.cp)) {
            throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + cp);
        }
    }

    public QFilter and(QFilter filter) {
        return nest("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("OR", filter);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null && filter != this) {
            nests.add(new Object[] {op, filter});
        }
        return this;
    }

    /**
     * Evaluates the filter. values gives, for a property path, every value it reaches (several when the path goes
     * through entry rows); a condition holds when it holds for any of them.
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean any = false;
        boolean group = testSelf(values);
        for (Object[] nest : nests) {
            if ("AND".equals(nest[0])) {
                group = group && ((QFilter) nest[1]).test(values);
            } else {
                any = any || group;
                group = ((QFilter) nest[1]).test(values);
            }
        }
        return any || group;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        List<Object> found = values.apply(property);
        for (Object v : found.isEmpty() ? Collections.singletonList(null) : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return DataStore.looseEquals(v, value);
            case "!=":
                return !DataStore.looseEquals(v, value);
            case "<":
                return v != null && value != null && DataStore.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && DataStore.compare(v, value) <= 0;
            case ">":
                return v != null && value != null && DataStore.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && DataStore.compare(v, value) >= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return v != null && like(v);
            case "is null":
                return v == null;
            default:
                return v != null;
        }
    }

    private boolean inValues(Object v) {
        for (Object candidate : asList(value)) {
            if (DataStore.looseEquals(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else {
            list.add(value);
        }
        return list;
    }

    /** SQL like: % is any text, _ one character. */
    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(DataStore.text(v)).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
