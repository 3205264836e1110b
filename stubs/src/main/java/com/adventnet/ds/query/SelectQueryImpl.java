// Stand-in for the maker's query framework: the SelectQuery implementation (a plain holder; RelationalAPI turns it into SQL).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private List<Column> columns = new ArrayList<Column>();
    private List<Join> joins = new ArrayList<Join>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private GroupByClause groupBy;
    private Range range;

    public SelectQueryImpl(Table baseTable) { this.baseTable = baseTable; }

    public void addSelectColumn(Column column) { columns.add(column); }
    public void addSelectColumns(List cols) { columns.addAll(cols); }
    public void removeSelectColumn(Column column) { columns.remove(column); }
    public List<Column> getSelectColumns() { return columns; }
    public void addJoin(Join join) { joins.add(join); }
    public List<Join> getJoins() { return joins; }
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<Table>();
        tables.add(baseTable);
        for (Join j : joins) tables.add(j.getReferencedTable());
        return tables;
    }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public List<SortColumn> getSortColumns() { return sortColumns; }
    public void setGroupByClause(GroupByClause groupByClause) { this.groupBy = groupByClause; }
    public GroupByClause getGroupByClause() { return groupBy; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }

    @Override public Object clone() {
        SelectQueryImpl q = new SelectQueryImpl(baseTable);
        q.columns = new ArrayList<Column>(columns);
        q.joins = new ArrayList<Join>(joins);
        q.sortColumns = new ArrayList<SortColumn>(sortColumns);
        q.criteria = criteria;
        q.groupBy = groupBy;
        q.range = range;
        return q;
    }

    @Override public String toString() {
        try {
            return com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(this);
        } catch (Exception e) {
            return super.toString();
        }
    }
}
