// Stand-in for the maker's persistence service (what getPersistence() hands out): the same operations as DataAccess, as an object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;

public class Persistence {
    public DataObject constructDataObject() throws DataAccessException { return DataAccess.constructDataObject(); }
    public DataObject get(SelectQuery query) throws DataAccessException { return DataAccess.get(query); }
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException { return DataAccess.get(tableName, criteria); }
    public DataObject add(DataObject dataObject) throws DataAccessException { return DataAccess.add(dataObject); }
    public DataObject update(DataObject dataObject) throws DataAccessException { return DataAccess.update(dataObject); }
    public int delete(DeleteQuery query) throws DataAccessException { return DataAccess.delete(query); }
}
