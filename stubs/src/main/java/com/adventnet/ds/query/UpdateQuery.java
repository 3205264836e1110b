// Stand-in for the maker's query framework: an UPDATE of one table's columns for the rows a criteria selects.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    String getTableName();
    void setUpdateColumn(String columnName, Object value);
    Map<String, Object> getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
}
