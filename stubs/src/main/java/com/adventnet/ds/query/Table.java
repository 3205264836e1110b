// Stand-in for the maker's query framework: a table (with optional alias) in a query.
package com.adventnet.ds.query;

public class Table {
    protected final String tableName;
    protected final String tableAlias;

    public Table(String tableName) { this(tableName, tableName); }
    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) { return new Table(tableName); }
    public String getTableName() { return tableName; }
    public String getTableAlias() { return tableAlias; }
    @Override public String toString() { return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias; }
}
