// Stand-in for the maker's persistence framework: one table row (column name -> value) with its state in a DataObject.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row {
    static final int UNCHANGED = 0, NEW = 1, UPDATED = 2;

    private final String tableName;
    String realTable;   // the table behind an alias, for rows read through an aliased table
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    int state = NEW;
    final java.util.Set<String> changed = new java.util.HashSet<String>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }
    String real() { return realTable != null ? realTable : tableName; }

    public void set(String columnName, Object value) {
        String col = columnName.toUpperCase(Locale.ROOT);
        com.adventnet.db.api.Database.TableInfo info = com.adventnet.db.api.Database.table(real());
        Integer type = info == null ? null : info.columnTypes.get(col);
        if (type != null && value instanceof Number && !(value instanceof java.math.BigDecimal)) {
            if (type == java.sql.Types.BIGINT) value = ((Number) value).longValue();
            else if (type == java.sql.Types.INTEGER || type == java.sql.Types.SMALLINT || type == java.sql.Types.TINYINT) value = ((Number) value).intValue();
        }
        values.put(col, value);
        changed.add(col);
    }

    public Object get(String columnName) { return values.get(columnName.toUpperCase(Locale.ROOT)); }

    /** Names of the columns that hold a value (set or read from the database). */
    public List<String> getColumns() { return new ArrayList<String>(values.keySet()); }

    Map<String, Object> getValues() { return values; }

    /** JDBC values as the framework hands them out (BIGINT Long, INTEGER Integer, BOOLEAN Boolean, text String). */
    public static Object fromJdbc(Object v) {
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (v instanceof Short || v instanceof Byte) return ((Number) v).intValue();
        return v;
    }

    @Override public String toString() { return tableName + values; }
}
