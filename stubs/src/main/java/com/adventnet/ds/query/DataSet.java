// Stand-in for the maker's query framework: a forward-only result of RelationalAPI.executeQuery over a JDBC ResultSet.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
    private final ResultSet rs;
    private final Statement stmt;
    private final String[] labels;   // the query's own column labels (aliases as written), when known

    public DataSet(ResultSet rs, Statement stmt, String[] labels) {
        this.rs = rs;
        this.stmt = stmt;
        this.labels = labels;
    }

    public boolean next() throws SQLException { return rs.next(); }

    /** Value by column alias or column name (case-insensitive), like ResultSet.getObject with labels. */
    public Object getValue(String columnName) throws SQLException {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) if (columnName.equalsIgnoreCase(labels[i])) return getValue(i + 1);
        }
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(columnName)) return getValue(i);
        }
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnName(i).equalsIgnoreCase(columnName)) return getValue(i);
        }
        throw new SQLException("No column " + columnName + " in the result");
    }

    /** Value by 1-based index. */
    public Object getValue(int columnIndex) throws SQLException {
        return com.adventnet.persistence.Row.fromJdbc(rs.getObject(columnIndex));
    }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            stmt.close();
        }
    }
}
