// Stand-in for the maker's persistence framework: static reads into DataObjects, persisting of their row changes, bulk update/delete, and the JTA transaction manager.
package com.adventnet.persistence;

import com.adventnet.db.api.Database;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.transaction.TransactionManager;

public class DataAccess {
    public static TransactionManager getTransactionManager() { return Database.getTransactionManager(); }

    public static DataObject constructDataObject() throws DataAccessException { return new DataObject(); }

    /** All columns of the table's rows that match the criteria. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Runs the query and splits each result row into one row per table (by primary key, outer-join nulls skipped). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        DataObject dobj = new DataObject();
        try (Connection c = Database.getConnection()) {
            RelationalAPI.Select s = RelationalAPI.select(query, params);
            try (PreparedStatement ps = RelationalAPI.prepare(c, s.sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new java.util.LinkedHashMap<String, Row>();
                    Map<String, Boolean> any = new HashMap<String, Boolean>();
                    for (int i = 0; i < s.sources.size() && s.exact; i++) {
                        String[] src = s.sources.get(i);
                        if (src == null) continue;
                        String key = src[0].toUpperCase();
                        Row row = rows.get(key);
                        if (row == null) {
                            rows.put(key, row = new Row(src[0]));
                            if (!src[2].equalsIgnoreCase(src[0])) row.realTable = src[2];
                        }
                        Object v = Row.fromJdbc(rs.getObject(i + 1));
                        row.getValues().put(src[1], v);
                        if (v != null) any.put(key, Boolean.TRUE);
                    }
                    for (Map.Entry<String, Row> e : rows.entrySet()) {
                        if (any.containsKey(e.getKey())) dobj.addLoaded(e.getValue());
                    }
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dobj;
    }

    /** Persists the DataObject's pending changes (deletes, inserts, updates of changed columns). */
    public static DataObject add(DataObject dobj) throws DataAccessException { return persist(dobj); }

    public static DataObject update(DataObject dobj) throws DataAccessException { return persist(dobj); }

    private static DataObject persist(DataObject dobj) throws DataAccessException {
        boolean own = !Database.inTransaction();
        try (Connection c = Database.getConnection()) {
            if (own) c.setAutoCommit(false);
            try {
                List<Row> work = new ArrayList<Row>(dobj.deletedRows());
                runInOrder(c, work, "delete");
                runInOrder(c, dobj.rowsInState(Row.NEW), "insert");
                for (Row r : dobj.rowsInState(Row.UPDATED)) update(c, r);
                if (own) c.commit();
            } catch (SQLException | RuntimeException e) {
                if (own) c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        dobj.persisted();
        return dobj;
    }

    /** Inserts or deletes rows; a row refused for a foreign key waits until the others are done. */
    private static void runInOrder(Connection c, List<Row> rows, String op) throws SQLException {
        List<Row> todo = new ArrayList<Row>(rows);
        while (!todo.isEmpty()) {
            List<Row> later = new ArrayList<Row>();
            SQLException last = null;
            for (Row r : todo) {
                try {
                    if (op.equals("insert")) insert(c, r);
                    else delete(c, r);
                } catch (SQLException e) {
                    if (e.getSQLState() == null || !e.getSQLState().startsWith("2350")) throw e;
                    later.add(r);
                    last = e;
                }
            }
            if (later.size() == todo.size()) throw last;
            todo = later;
        }
    }

    private static Database.TableInfo info(Row r) throws SQLException {
        Database.TableInfo info = Database.table(r.real());
        if (info == null) throw new SQLException("No table " + r.real());
        for (String col : r.getValues().keySet()) {
            if (!info.columnTypes.containsKey(col)) throw new SQLException("No column " + col + " in " + r.getTableName());
        }
        return info;
    }

    private static void insert(Connection c, Row r) throws SQLException {
        Database.TableInfo info = info(r);
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (e.getValue() == null) continue;
            cols.add(e.getKey());
            vals.add(e.getValue());
        }
        String sql = cols.isEmpty() ? "INSERT INTO " + r.real() + " DEFAULT VALUES"
                : "INSERT INTO " + r.real() + " (" + String.join(", ", cols) + ") VALUES ("
                  + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        List<String> gen = new ArrayList<String>(info.generated);
        gen.removeAll(cols);
        try (PreparedStatement ps = gen.isEmpty() ? c.prepareStatement(sql) : c.prepareStatement(sql, gen.toArray(new String[0]))) {
            for (int i = 0; i < vals.size(); i++) ps.setObject(i + 1, vals.get(i));
            ps.executeUpdate();
            if (!gen.isEmpty()) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) for (int i = 0; i < gen.size(); i++) r.getValues().put(gen.get(i), Row.fromJdbc(keys.getObject(i + 1)));
                }
            }
        }
    }

    private static String keyWhere(Database.TableInfo info, Row r, List<Object> params) {
        List<String> cols = info.primaryKey.isEmpty() ? new ArrayList<String>(r.getValues().keySet()) : info.primaryKey;
        List<String> parts = new ArrayList<String>();
        for (String col : cols) {
            Object v = r.get(col);
            if (v == null) parts.add(col + " IS NULL");
            else {
                parts.add(col + " = ?");
                params.add(v);
            }
        }
        return String.join(" AND ", parts);
    }

    private static void delete(Connection c, Row r) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        String where = keyWhere(info(r), r, params);
        try (PreparedStatement ps = RelationalAPI.prepare(c, "DELETE FROM " + r.real() + " WHERE " + where, params)) {
            ps.executeUpdate();
        }
    }

    private static void update(Connection c, Row r) throws SQLException {
        Database.TableInfo info = info(r);
        List<Object> params = new ArrayList<Object>();
        List<String> sets = new ArrayList<String>();
        for (String col : r.changed) {
            if (info.primaryKey.contains(col)) continue;
            sets.add(col + " = ?");
            params.add(r.get(col));
        }
        if (sets.isEmpty()) return;
        String where = keyWhere(info, r, params);
        try (PreparedStatement ps = RelationalAPI.prepare(c, "UPDATE " + r.real() + " SET " + String.join(", ", sets) + " WHERE " + where, params)) {
            ps.executeUpdate();
        }
    }

    /** UPDATE of the rows the query's criteria (over its joins) selects; values or Column expressions. */
    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        List<String> sets = new ArrayList<String>();
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            if (e.getValue() instanceof Column) sets.add(e.getKey() + " = " + ((Column) e.getValue()).toSql());
            else {
                sets.add(e.getKey() + " = ?");
                params.add(e.getValue());
            }
        }
        String sql = "UPDATE " + query.getTableName() + " SET " + String.join(", ", sets) + where(query.getTableName(), new ArrayList<Join>(), query.getCriteria(), params);
        return execute(sql, params);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        List<Join> joins = query instanceof DeleteQueryImpl ? ((DeleteQueryImpl) query).getJoins() : new ArrayList<Join>();
        return execute("DELETE FROM " + query.getTableName() + where(query.getTableName(), joins, query.getCriteria(), params), params);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumn().getTableAlias(), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery q = new DeleteQueryImpl(tableName);
        q.setCriteria(criteria);
        return delete(q);
    }

    private static String where(String table, List<Join> joins, Criteria criteria, List<Object> params) {
        if (joins.isEmpty()) return criteria == null ? "" : " WHERE " + criteria.toSql(params);
        StringBuilder sb = new StringBuilder(" WHERE _ROWID_ IN (SELECT ").append(table).append("._ROWID_ FROM ").append(table);
        for (Join j : joins) {
            Table t = j.getReferencedTable();
            sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(t.getTableName());
            if (!t.getTableName().equalsIgnoreCase(t.getTableAlias())) sb.append(' ').append(t.getTableAlias());
            sb.append(" ON ").append(RelationalAPI.on(j));
        }
        if (criteria != null) sb.append(" WHERE ").append(criteria.toSql(params));
        return sb.append(')').toString();
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection c = Database.getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
