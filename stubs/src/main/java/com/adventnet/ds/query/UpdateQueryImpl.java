// Stand-in for the maker's query framework: the UpdateQuery implementation (values or Column expressions per column).
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) { this.tableName = tableName; }

    public String getTableName() { return tableName; }
    public void setUpdateColumn(String columnName, Object value) { values.put(columnName, value); }
    public Map<String, Object> getUpdateColumns() { return values; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
}
