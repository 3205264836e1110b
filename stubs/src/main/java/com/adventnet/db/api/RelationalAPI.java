// Stand-in for the maker's relational API: turns query objects into SQL and runs them over JDBC on the thread's connection.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** The thread's transaction connection (close() does nothing) or a new one that the caller closes. */
    public Connection getConnection() throws SQLException { return Database.getConnection(); }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<Object>();
        Select s = select(query, params);
        PreparedStatement ps = prepare(connection, s.sql, params);
        return new DataSet(ps.executeQuery(), ps, s.labels());
    }

    /** A raw SQL query with parameters. */
    public DataSet executeQuery(String sql, Connection connection, Object... params) throws SQLException {
        PreparedStatement ps = prepare(connection, sql, java.util.Arrays.asList(params));
        return new DataSet(ps.executeQuery(), ps, null);
    }

    /** The SQL text of the query, with its values inline. */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException { return select(query, null).sql; }

    public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
        return ps;
    }

    /** A built SELECT: its SQL and, per result column, its label and the (table, column) it holds or null. */
    public static final class Select {
        public String sql;
        public final List<String> items = new ArrayList<String>();
        public final List<String> labelList = new ArrayList<String>();
        public final List<String[]> sources = new ArrayList<String[]>();
        public boolean exact = true;   // false when a derived table's "*" hides the result columns

        String[] labels() { return exact ? labelList.toArray(new String[0]) : null; }
    }

    /** Builds the SELECT; values become '?' parameters in params, or inline literals when params is null. */
    public static Select select(SelectQuery q, List<Object> params) throws QueryConstructionException {
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        List<Table> list = q.getTableList();
        Table base = list.get(0);
        tables.put(base.getTableAlias().toUpperCase(Locale.ROOT), base);
        for (Join j : q.getJoins()) tables.put(j.getReferencedTableAlias().toUpperCase(Locale.ROOT), j.getReferencedTable());

        Select s = new Select();
        List<Column> columns = q.getSelectColumns();
        if (columns.isEmpty()) columns = java.util.Collections.singletonList(Column.getColumn(base.getTableAlias(), "*"));
        for (Column c : columns) {
            if (c.getClass() == Column.class && c.getFunction() == null && "*".equals(c.getColumnName())) {
                List<Table> of = new ArrayList<Table>();
                if (c.getTableAlias() == null) of.addAll(tables.values());
                else {
                    Table t = tables.get(c.getTableAlias().toUpperCase(Locale.ROOT));
                    of.add(t != null ? t : Table.getTable(c.getTableAlias()));
                }
                for (Table t : of) {
                    if (t instanceof DerivedTable) {
                        Select sub = select(((DerivedTable) t).getSubQuery(), null);
                        if (sub.exact) {
                            for (String label : sub.labelList) {
                                s.items.add(t.getTableAlias() + "." + quote(label));
                                s.labelList.add(label);
                                s.sources.add(null);
                            }
                            continue;
                        }
                    }
                    Database.TableInfo info = t instanceof DerivedTable ? null : Database.table(t.getTableName());
                    if (info == null) {
                        s.items.add(t.getTableAlias() + ".*");
                        s.exact = false;
                        continue;
                    }
                    for (String col : info.columnTypes.keySet()) {
                        s.items.add(t.getTableAlias() + "." + col);
                        s.labelList.add(col);
                        s.sources.add(new String[] {t.getTableAlias(), col, t.getTableName()});
                    }
                }
            } else {
                String alias = c.getColumnAlias();
                s.items.add(c.toSql() + (alias != null ? " AS " + quote(alias) : ""));
                s.labelList.add(alias != null ? alias : c.getColumnName());
                Table t = c.getTableAlias() == null ? null : tables.get(c.getTableAlias().toUpperCase(Locale.ROOT));
                boolean plain = c.getClass() == Column.class && c.getFunction() == null && t != null && !(t instanceof DerivedTable);
                s.sources.add(plain ? new String[] {t.getTableAlias(), c.getColumnName().toUpperCase(Locale.ROOT), t.getTableName()} : null);
            }
        }

        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(String.join(", ", s.items)).append(" FROM ").append(table(base, params));
        for (Join j : q.getJoins()) {
            sql.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(table(j.getReferencedTable(), params));
            sql.append(" ON ").append(on(j));
        }
        Criteria where = q.getCriteria();
        if (where != null) sql.append(" WHERE ").append(where.toSql(params));
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            List<String> cols = new ArrayList<String>();
            for (Column c : g.getGroupByColumns()) cols.add(c.toSql());
            sql.append(" GROUP BY ").append(String.join(", ", cols));
            if (g.getCriteriaForHavingClause() != null) sql.append(" HAVING ").append(g.getCriteriaForHavingClause().toSql(params));
        }
        if (!q.getSortColumns().isEmpty()) {
            List<String> cols = new ArrayList<String>();
            for (SortColumn sc : q.getSortColumns()) cols.add(sc.getColumn().toSql() + (sc.isAscending() ? " ASC" : " DESC"));
            sql.append(" ORDER BY ").append(String.join(", ", cols));
        }
        Range r = q.getRange();
        if (r != null) {
            sql.append(" LIMIT ").append(r.getNumberOfObjects()).append(" OFFSET ").append(Math.max(0, r.getStartIndex() - 1));
        }
        s.sql = sql.toString();
        return s;
    }

    /** The join condition: the column pairs (when the join names none, those the tables' keys give). */
    public static String on(Join j) {
        List<String> parts = new ArrayList<String>();
        String[] bc = j.getBaseColumns(), rc = j.getReferencedColumns();
        if (bc.length == 0 && !(j.getReferencedTable() instanceof DerivedTable)) {
            String[][] cols = Database.joinColumns(j.getBaseTable().getTableName(), j.getReferencedTable().getTableName());
            bc = cols[0];
            rc = cols[1];
        }
        for (int i = 0; i < bc.length; i++) {
            parts.add(j.getBaseTableAlias() + "." + bc[i] + " = " + j.getReferencedTableAlias() + "." + rc[i]);
        }
        return parts.isEmpty() ? "1 = 1" : String.join(" AND ", parts);
    }

    private static String table(Table t, List<Object> params) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            return "(" + select(((DerivedTable) t).getSubQuery(), params).sql + ") " + t.getTableAlias();
        }
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? t.getTableName() : t.getTableName() + " " + t.getTableAlias();
    }

    /** A result column alias: plain names as unquoted names are (upper case), others kept exactly. */
    private static String quote(String alias) {
        String a = alias.matches("[A-Za-z_][A-Za-z0-9_]*") ? alias.toUpperCase(Locale.ROOT) : alias;
        return "\"" + a.replace("\"", "\"\"") + "\"";
    }
}
