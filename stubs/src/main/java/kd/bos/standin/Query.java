// Stand-in of the host platform: evaluates QFilters on stored objects and builds the flat rows of a query.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Query {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*(.+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*");

    /** Copies of the stored objects of the entity that meet every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        // Filters are evaluated in Java over in-memory copies of the stored objects, not turned
        // into SQL against a database as on the platform, so only the comparisons handled in
        // matches and own take effect.
        return Store.rows(entity).stream().filter(obj -> test(filters, obj, null)).collect(Collectors.toList());
    }

    /**
     * The flat rows of a query: one per object, or one per row of the entry that a selected field goes through;
     * each row holds the selected paths as properties, basedata as keys.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = split(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String entry = null;
        for (String field : fields) {
            String[] segs = field.split("\\.");
            DynamicProperty first = entityType.getProperty(segs[0]);
            if (first != null && "entry".equals(first.getType()) && segs.length > 1) {
                entry = segs[0];
            }
            DynamicProperty end = endProperty(entityType, segs);
            String kind = end == null || end.isCollection() || "basedata".equals(end.getType()) ? "long" : end.getType();
            rowType.addProperty(new DynamicProperty(field, kind, null, null));
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entry != null) {
                    bound.put(entry, entryRow);
                }
                if (test(filters, obj, bound)) {
                    matches.add(new Object[] {obj, bound});
                }
            }
        }
        sort(matches, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] match : matches) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = result.addNew();
            for (String field : fields) {
                List<Object> values = values((DynamicObject) match[0], field, bound(match));
                row.set(field, values.isEmpty() ? null : values.get(0));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static void sort(List<Object[]> matches, String orderBy) {
        Comparator<Object[]> order = null;
        for (String item : split(orderBy)) {
            String[] parts = item.split("\\s+");
            Comparator<Object[]> next = Comparator.comparing(m -> first(values((DynamicObject) m[0], parts[0], bound(m))),
                    Comparator.nullsFirst(Query::compare));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            matches.sort(order);
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static DynamicProperty endProperty(DynamicObjectType type, String[] segs) {
        DynamicProperty prop = null;
        for (String seg : segs) {
            prop = type == null ? null : type.getProperty(seg);
            if (prop == null) {
                return null;
            }
            type = prop.isCollection() ? prop.getItemType()
                    : "basedata".equals(prop.getType()) ? EntityMetadataCache.getDataEntityType(prop.getRefEntity()) : null;
        }
        return prop;
    }

    /** True when the object meets every filter of the array; null filters are skipped. */
    public static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter's own condition, then its joined conditions from left to right, each one a group. */
    public static boolean test(QFilter filter, DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = own(filter, obj, bound);
        for (Object[] nest : filter.getNests()) {
            boolean next = test((QFilter) nest[1], obj, bound);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean own(QFilter filter, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filter.getExpression() != null) {
            Matcher m = EXPRESSION.matcher(filter.getExpression());
            if (!m.matches()) {
                // An expression string is accepted only as one comparison between two operands,
                // each a number, a quoted text or a field path; anything else throws here.
                throw new IllegalArgumentException("Unsupported filter " + filter.getExpression());
            }
            return matches(operand(m.group(1), obj, bound), m.group(2), operand(m.group(3), obj, bound).get(0));
        }
        return matches(values(obj, filter.getProperty(), bound), filter.getCP().trim().toLowerCase(), filter.getValue());
    }

    private static List<Object> operand(String text, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.singletonList(new BigDecimal(text));
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            return Collections.singletonList(text.substring(1, text.length() - 1));
        }
        return values(obj, text, bound);
    }

    /** True when any value of the path meets the condition. */
    private static boolean matches(List<Object> values, String cp, Object right) {
        for (Object left : values) {
            boolean hit;
            switch (cp) {
                case "=":
                    hit = equal(left, right);
                    break;
                case "!=":
                case "<>":
                    hit = !equal(left, right);
                    break;
                case "in":
                    hit = QFilter.values(right).stream().anyMatch(v -> equal(left, v));
                    break;
                case "not in":
                    hit = QFilter.values(right).stream().noneMatch(v -> equal(left, v));
                    break;
                default:
                    if (left == null || right == null) {
                        hit = false;
                        break;
                    }
                    int c = compare(left, right);
                    hit = ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values at a dotted path: basedata are followed, entries and multi-basedata give a value per row (only
     * the bound row of a bound entry), and a basedata at the end gives its key.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject item = (DynamicObject) o;
                DynamicProperty prop = item.getDataEntityType().getProperty(segs[i]);
                if (prop == null) {
                    throw new IllegalArgumentException("No property " + segs[i] + " in " + item.getDataEntityType().getName());
                }
                if (i == 0 && bound != null && bound.containsKey(segs[i])) {
                    if (bound.get(segs[i]) != null) {
                        next.add(bound.get(segs[i]));
                    }
                } else if (prop.isCollection()) {
                    next.addAll(item.getDynamicObjectCollection(segs[i]));
                } else {
                    next.add(item.get(segs[i]));
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object value : current) {
            if (value instanceof DynamicObject) {
                DynamicObject end = (DynamicObject) value;
                value = end.containsProperty("fbasedataid") ? key(end.getDynamicObject("fbasedataid")) : end.getPkValue();
            }
            result.add(value);
        }
        return result;
    }

    private static Object key(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }

    public static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }

    /** Compares by value: numbers as numbers, dates as dates, booleans with "1"/"true"; else as text. */
    public static int compare(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(value.toString(), e);
        }
    }
}
