// Stand-in for the maker's query framework: a WHERE/HAVING condition, rendered as SQL or evaluated on rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;   // "AND" / "OR" for a combined criteria

    public Criteria(Column column, Object value, int comparator) { this(column, value, comparator, true); }
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }
    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) { return other == null ? this : new Criteria(this, "AND", other); }
    public Criteria or(Criteria other) { return other == null ? this : new Criteria(this, "OR", other); }
    public Criteria or(Column column, Object value, int comparator) { return or(new Criteria(column, value, comparator)); }

    /** The column compared (the first one of a combined criteria). */
    public Column getColumn() { return column != null ? column : left.getColumn(); }

    /** SQL condition with the values inline as literals (spliced into SQL text by view code). */
    @Override public String toString() { return "(" + toSql(null) + ")"; }

    /** SQL condition; values are added to params as '?' placeholders, or inline when params is null. */
    public String toSql(List<Object> params) {
        if (operator != null) return "(" + left.toSql(params) + ") " + operator + " (" + right.toSql(params) + ")";
        String col = column.toSql();
        Object v = value;
        if (v instanceof Collection) v = ((Collection<?>) v).toArray();
        boolean array = v != null && v.getClass().isArray();
        Object[] values = array ? toArray(v) : null;
        boolean text = v instanceof String || (array && values.length > 0 && values[0] instanceof String);
        if (!caseSensitive && text) col = "UPPER(" + col + ")";
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                boolean eq = comparator == QueryConstants.EQUAL;
                if (v == null) return col + (eq ? " IS NULL" : " IS NOT NULL");
                if (array) return inSql(col, values, eq, params);
                return col + (eq ? " = " : " <> ") + val(v, params);
            case QueryConstants.IN: return inSql(col, values == null ? new Object[] {v} : values, true, params);
            case QueryConstants.NOT_IN: return inSql(col, values == null ? new Object[] {v} : values, false, params);
            case QueryConstants.GREATER_EQUAL: return col + " >= " + val(v, params);
            case QueryConstants.GREATER_THAN: return col + " > " + val(v, params);
            case QueryConstants.LESS_EQUAL: return col + " <= " + val(v, params);
            case QueryConstants.LESS_THAN: return col + " < " + val(v, params);
            case QueryConstants.BETWEEN: return col + " BETWEEN " + val(values[0], params) + " AND " + val(values[1], params);
            case QueryConstants.NOT_BETWEEN: return col + " NOT BETWEEN " + val(values[0], params) + " AND " + val(values[1], params);
            case QueryConstants.LIKE: case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH: case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS: case QueryConstants.NOT_CONTAINS:
                String not = comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS ? " NOT" : "";
                return col + not + " LIKE " + val(likePattern(String.valueOf(v)), params) + " ESCAPE '\\'";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private String val(Object v, List<Object> params) {
        if (v instanceof Column) return ((Column) v).toSql();
        if (!caseSensitive && v instanceof String) {
            if (params == null) return "UPPER(" + literal(v) + ")";
            params.add(v);
            return "UPPER(?)";
        }
        if (params == null) return literal(v);
        params.add(v);
        return "?";
    }

    private String inSql(String col, Object[] values, boolean in, List<Object> params) {
        if (values.length == 0) return in ? "1 = 0" : "1 = 1";
        StringBuilder sb = new StringBuilder(col).append(in ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.length; i++) sb.append(i > 0 ? ", " : "").append(val(values[i], params));
        return sb.append(')').toString();
    }

    private String likePattern(String s) {
        String e = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (comparator) {
            case QueryConstants.STARTS_WITH: return e + "%";
            case QueryConstants.ENDS_WITH: return "%" + e;
            case QueryConstants.CONTAINS: case QueryConstants.NOT_CONTAINS: return "%" + e + "%";
            default: return e.replace('*', '%').replace('?', '_');
        }
    }

    private static Object[] toArray(Object array) {
        if (array instanceof Object[]) return (Object[]) array;
        int n = java.lang.reflect.Array.getLength(array);
        Object[] out = new Object[n];
        for (int i = 0; i < n; i++) out[i] = java.lang.reflect.Array.get(array, i);
        return out;
    }

    /** A value as an SQL literal. */
    public static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Boolean) return ((Boolean) v) ? "TRUE" : "FALSE";
        if (v instanceof Number) return v.toString();
        if (v instanceof Column) return ((Column) v).toSql();
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** Evaluates this criteria on a row in memory; columns of other tables than the row's are ignored (true). */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(row.getTableName())) return true;
        Object actual = row.get(column.getColumnName());
        Object v = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
        Object[] values = v != null && v.getClass().isArray() ? toArray(v) : null;
        switch (comparator) {
            case QueryConstants.EQUAL: return values != null ? in(actual, values) : same(actual, v);
            case QueryConstants.NOT_EQUAL: return values != null ? !in(actual, values) : !same(actual, v);
            case QueryConstants.IN: return in(actual, values == null ? new Object[] {v} : values);
            case QueryConstants.NOT_IN: return !in(actual, values == null ? new Object[] {v} : values);
            case QueryConstants.GREATER_EQUAL: return actual != null && compare(actual, v) >= 0;
            case QueryConstants.GREATER_THAN: return actual != null && compare(actual, v) > 0;
            case QueryConstants.LESS_EQUAL: return actual != null && compare(actual, v) <= 0;
            case QueryConstants.LESS_THAN: return actual != null && compare(actual, v) < 0;
            case QueryConstants.BETWEEN: return actual != null && compare(actual, values[0]) >= 0 && compare(actual, values[1]) <= 0;
            case QueryConstants.NOT_BETWEEN: return actual != null && !(compare(actual, values[0]) >= 0 && compare(actual, values[1]) <= 0);
            default:
                if (actual == null) return false;
                String a = caseSensitive ? actual.toString() : actual.toString().toLowerCase(Locale.ROOT);
                String b = caseSensitive ? String.valueOf(v) : String.valueOf(v).toLowerCase(Locale.ROOT);
                switch (comparator) {
                    case QueryConstants.STARTS_WITH: return a.startsWith(b);
                    case QueryConstants.ENDS_WITH: return a.endsWith(b);
                    case QueryConstants.CONTAINS: return a.contains(b);
                    case QueryConstants.NOT_CONTAINS: return !a.contains(b);
                    case QueryConstants.LIKE: case QueryConstants.NOT_LIKE:
                        boolean m = a.matches(java.util.regex.Pattern.quote(b).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
                        return comparator == QueryConstants.LIKE ? m : !m;
                    default: throw new IllegalArgumentException("Unknown comparator " + comparator);
                }
        }
    }

    private boolean in(Object actual, Object[] values) {
        for (Object v : values) if (same(actual, v)) return true;
        return false;
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (!caseSensitive && a instanceof String && b instanceof String) return ((String) a).equalsIgnoreCase((String) b);
        return compare(a, b) == 0;
    }

    /** Compares numbers by value (Integer vs Long vs numeric strings), else as strings. */
    static int compare(Object a, Object b) {
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) return new BigDecimal(o.toString());
        if (o instanceof String) {
            try { return new BigDecimal(((String) o).trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }
}
