// Stand-in for the maker's query framework: a LEFT or INNER join on column pairs.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
    }
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
                String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseColumns, referencedColumns, joinType);
    }
    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Table getBaseTable() { return baseTable; }
    public Table getReferencedTable() { return referencedTable; }
    public String getBaseTableAlias() { return baseTable.getTableAlias(); }
    public String getReferencedTableAlias() { return referencedTable.getTableAlias(); }
    public String[] getBaseColumns() { return baseColumns; }
    public String[] getReferencedColumns() { return referencedColumns; }
    public int getJoinType() { return joinType; }
}
