// Stand-in for the maker's framework DBUtil: single-value lookups, record counts and column lists over the data layer.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {
    /** The returnColumn of the first row of the table whose criteriaColumn equals value, or null. */
    public static Object getValueFromDB(String tableName, String criteriaColumn, Object value, String returnColumn) throws Exception {
        DataObject dobj = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), value, QueryConstants.EQUAL));
        Row row = dobj.getRow(tableName);
        return row == null ? null : row.get(returnColumn);
    }

    /** The rows of the table whose criteriaColumn equals value. */
    public static Iterator getRowsFromDB(String tableName, String criteriaColumn, Object value) throws Exception {
        return DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), value, QueryConstants.EQUAL)).getRows(tableName);
    }

    /** The number of rows the query gives (its first select column when that is a count, else the rows). */
    public static int getRecordCount(SelectQuery query) throws Exception {
        SelectQuery q = (SelectQuery) query.clone();
        q.setRange(null);
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.select(q, params).sql;
        List<Column> cols = q.getSelectColumns();
        if (cols.size() != 1 || !"COUNT".equals(cols.get(0).getFunction()) || q.getGroupByClause() != null) {
            sql = "SELECT COUNT(*) FROM (" + sql + ") c";
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(sql, c, params.toArray());
            try {
                return ds.next() ? ((Number) ds.getValue(1)).intValue() : 0;
            } finally {
                ds.close();
            }
        }
    }

    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows.hasNext()) values.add(((Row) rows.next()).get(columnName));
        return values;
    }
}
