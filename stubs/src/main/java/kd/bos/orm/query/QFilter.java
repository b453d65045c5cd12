// Stand-in of the host platform: a query condition; and/or join further conditions to this one, each as a group.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds conditions as plain values: of writes each parameter into the text as a literal, and
 * and/or add the other condition to this one's groups and return this same object, so chained
 * calls all build one condition.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** the condition of QFilter.of, as "left op right" */
    private final String expression;
    /** joined conditions, each an {"AND" or "OR", QFilter} pair */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    public static QFilter of(String expression, Object... params) {
        for (Object param : params) {
            expression = expression.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(param)));
        }
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(QFilter filter) {
        return join("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("OR", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter join(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {op, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    public String getExpression() {
        return expression;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        // Gives text for reading only. A joined condition that has its own joins is put in
        // brackets: a = 1, joined with OR to b = 2 that has AND c = 3 joined to it, reads a = 1 OR
        // (b = 2 AND c = 3).
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + literal(value));
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            String text = filter.toString();
            sb.append(' ').append(nest[0]).append(' ').append(filter.nests.isEmpty() ? text : "(" + text + ")");
        }
        return sb.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            return "(" + values(value).stream().map(QFilter::literal).collect(Collectors.joining(",")) + ")";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + (value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value) + "'";
    }

    /** The values of an in-list: a collection, an array or one value. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
