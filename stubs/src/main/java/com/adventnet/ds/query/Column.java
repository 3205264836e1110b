// Stand-in for the maker's query framework: a column, "*" (all columns), or a function/count over columns.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

public class Column {
    protected String tableAlias;
    protected String columnName;
    protected String columnAlias;
    protected String function;      // COUNT, MAX or a SQL function name
    protected Object[] args;         // arguments of a SQL function (Columns or values)
    protected Column inner;          // the column a COUNT/MAX applies to
    protected boolean distinct;

    protected Column() {}
    public Column(String tableAlias, String columnName) { this(tableAlias, columnName, null); }
    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) { return new Column(tableAlias, columnName); }
    public static Column getColumn(String tableAlias, String columnName, String columnAlias) { return new Column(tableAlias, columnName, columnAlias); }

    public static Column createFunction(String functionName, Object[] args) {
        Column c = new Column();
        c.function = functionName;
        c.args = args == null ? new Object[0] : args;
        return c;
    }

    public static Operation createOperation(Operation.operationType type, Object lhs, Object rhs) {
        return new Operation(type, lhs, rhs);
    }

    private Column wrap(String fn) {
        Column c = new Column();
        c.function = fn;
        c.inner = this;
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        return c;
    }

    public Column count() { return wrap("COUNT"); }
    /** Marks this column DISTINCT (COUNT of it then counts distinct values) and returns it. */
    public Column distinct() {
        distinct = true;
        return this;
    }
    public Column maximum() { return wrap("MAX"); }

    public String getTableAlias() { return tableAlias; }
    public String getColumnName() { return columnName; }
    public String getColumnAlias() { return columnAlias; }
    public void setColumnAlias(String columnAlias) { this.columnAlias = columnAlias; }
    public String getFunction() { return function; }
    /** The SQL type of the value; the SQL text needs none. */
    public void setType(int type) { }

    /** The SQL text of this column (without its alias). */
    public String toSql() { return distinct ? "DISTINCT " + expression() : expression(); }

    protected String expression() {
        if (inner != null) {
            String in = inner.toSql();
            // COUNT comes back as Integer, as the framework's callers cast it
            return "COUNT".equals(function) ? "CAST(COUNT(" + in + ") AS INTEGER)" : function + "(" + in + ")";
        }
        if ("ARRAY_STRING_ARRAY_ARG".equals(function)) {
            // (value column, table, its key column, outer key column): the values of the related rows as one string
            return "(SELECT LISTAGG(" + ((Column) args[0]).toSql() + ", ', ') FROM " + args[1] + " WHERE "
                    + ((Column) args[2]).toSql() + " = " + ((Column) args[3]).toSql() + ")";
        }
        if (function != null) {
            StringBuilder sb = new StringBuilder(function).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(args[i] instanceof Column ? ((Column) args[i]).toSql() : Criteria.literal(args[i]));
            }
            return sb.append(')').toString();
        }
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }

    @Override public String toString() { return toSql(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) return false;
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias) && Objects.equals(function, c.function)
                && Arrays.equals(args, c.args) && Objects.equals(inner, c.inner) && distinct == c.distinct;
    }

    @Override public int hashCode() { return Objects.hash(tableAlias, columnName, function); }
}
