// Stand-in for the maker's query framework: GROUP BY columns with an optional HAVING criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> columns;
    private final Criteria havingCriteria;

    public GroupByClause(List columns) { this(columns, null); }
    public GroupByClause(List columns, Criteria havingCriteria) {
        this.columns = new ArrayList<Column>(columns);
        this.havingCriteria = havingCriteria;
    }

    public List<Column> getGroupByColumns() { return columns; }
    public Criteria getCriteriaForHavingClause() { return havingCriteria; }
}
