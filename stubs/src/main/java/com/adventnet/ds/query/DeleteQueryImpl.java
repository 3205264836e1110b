// Stand-in for the maker's query framework: the DeleteQuery implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<Join>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) { this.tableName = tableName; }

    public String getTableName() { return tableName; }
    public void addJoin(Join join) { joins.add(join); }
    public List<Join> getJoins() { return joins; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
}
