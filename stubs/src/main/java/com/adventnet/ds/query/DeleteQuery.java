// Stand-in for the maker's query framework: a DELETE from one table of the rows a criteria (over optional joins) selects.
package com.adventnet.ds.query;

public interface DeleteQuery {
    String getTableName();
    void addJoin(Join join);
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
}
