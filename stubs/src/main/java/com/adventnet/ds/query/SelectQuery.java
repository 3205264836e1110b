// Stand-in for the maker's query framework: a SELECT built from tables, joins, columns, criteria, grouping, sort and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    void addSelectColumn(Column column);
    void addSelectColumns(List columns);
    void removeSelectColumn(Column column);
    List<Column> getSelectColumns();
    void addJoin(Join join);
    List<Join> getJoins();
    List<Table> getTableList();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addSortColumn(SortColumn sortColumn);
    List<SortColumn> getSortColumns();
    void setGroupByClause(GroupByClause groupByClause);
    GroupByClause getGroupByClause();
    void setRange(Range range);
    Range getRange();
    Object clone();
}
