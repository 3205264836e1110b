// Stand-in for the maker's persistence framework: rows grouped by table, with row states (new / changed / deleted) that DataAccess persists.
package com.adventnet.persistence;

import com.adventnet.db.api.Database;
import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private final List<Row> deleted = new ArrayList<Row>();

    private List<Row> list(String table, boolean create) {
        String key = table.toUpperCase(Locale.ROOT);
        List<Row> rows = tables.get(key);
        if (rows == null && create) tables.put(key, rows = new ArrayList<Row>());
        return rows;
    }

    private List<Row> rows(String table) {
        List<Row> rows = list(table, false);
        return rows == null ? new ArrayList<Row>() : rows;
    }

    /** Adds the row as new; an empty generated key column gets its value now. */
    public void addRow(Row row) throws DataAccessException {
        Database.TableInfo info = Database.table(row.getTableName());
        if (info != null) {
            for (String col : info.generated) {
                if (row.get(col) == null) row.set(col, Database.nextKey(info.name, col));
            }
        }
        row.state = Row.NEW;
        list(row.getTableName(), true).add(row);
    }

    /** Puts a row read from the database (unchanged), unless a row with the same key is already here. */
    void addLoaded(Row row) {
        if (find(row) != null) return;
        row.state = Row.UNCHANGED;
        row.changed.clear();
        list(row.getTableName(), true).add(row);
    }

    /** Finds the stored row by primary key (or the same object) and takes the given values; it is then changed. */
    public void updateRow(Row row) throws DataAccessException {
        Row stored = find(row);
        if (stored == null) {
            row.state = Row.UPDATED;
            list(row.getTableName(), true).add(row);
            return;
        }
        if (stored != row) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (!Objects.equals(stored.get(e.getKey()), e.getValue()) || row.changed.contains(e.getKey())) {
                    stored.set(e.getKey(), e.getValue());
                }
            }
        }
        if (stored.state != Row.NEW) stored.state = Row.UPDATED;
    }

    public void deleteRow(Row row) throws DataAccessException {
        Row stored = find(row);
        if (stored == null) stored = row;
        List<Row> rows = list(row.getTableName(), false);
        if (rows != null) {
            rows.remove(stored);
            if (rows.isEmpty()) tables.remove(row.getTableName().toUpperCase(Locale.ROOT));
        }
        if (stored.state != Row.NEW) deleted.add(stored);
    }

    /** The row of the same table with the same primary key (all set values when the table has no key). */
    Row find(Row row) {
        Database.TableInfo info = Database.table(row.real());
        for (Row r : rows(row.getTableName())) {
            if (r == row || sameKey(info, r, row)) return r;
        }
        return null;
    }

    static boolean sameKey(Database.TableInfo info, Row a, Row b) {
        List<String> key = info == null || info.primaryKey.isEmpty() ? null : info.primaryKey;
        if (key != null && (!a.getValues().keySet().containsAll(key) || !b.getValues().keySet().containsAll(key))) key = null;
        if (key == null) return a.getValues().equals(b.getValues());
        for (String col : key) {
            Object x = a.get(col), y = b.get(col);
            if (x == null || y == null || !x.toString().equals(y.toString())) return false;
        }
        return true;
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : rows(tableName)) if (criteria == null || criteria.matches(r)) return r;
        return null;
    }

    /**
     * The first row matching the given row: of the same table, on every value it holds; of another table, on the
     * key columns (of either table) that both have.
     */
    public Row getRow(String tableName, Row condition) throws DataAccessException {
        Map<String, Object> match = condition.getValues();
        if (!condition.getTableName().equalsIgnoreCase(tableName)) {
            match = new LinkedHashMap<String, Object>();
            Database.TableInfo mine = Database.table(tableName), theirs = Database.table(condition.real());
            List<String> keys = new ArrayList<String>();
            if (theirs != null) keys.addAll(theirs.primaryKey);
            if (mine != null) keys.addAll(mine.primaryKey);
            for (String k : keys) {
                if (condition.getValues().containsKey(k) && (mine == null || mine.columnTypes.containsKey(k))) match.put(k, condition.get(k));
            }
            if (match.isEmpty()) return null;
        }
        for (Row r : rows(tableName)) {
            boolean all = true;
            for (Map.Entry<String, Object> e : match.entrySet()) {
                Object v = r.get(e.getKey());
                if (v == null ? e.getValue() != null : e.getValue() == null || !v.toString().equals(e.getValue().toString())) all = false;
            }
            if (all) return r;
        }
        return null;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) throw new DataAccessException("No row of " + tableName + " in the DataObject");
        return r;
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<Row>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> out = new ArrayList<Row>();
        for (Row r : rows(tableName)) if (criteria == null || criteria.matches(r)) out.add(r);
        return out.iterator();
    }

    public int size(String tableName) { return rows(tableName).size(); }

    public boolean containsTable(String tableName) { return !rows(tableName).isEmpty(); }

    public List getTableNames() throws DataAccessException {
        List<String> names = new ArrayList<String>();
        for (List<Row> rows : tables.values()) if (!rows.isEmpty()) names.add(rows.get(0).getTableName());
        return names;
    }

    /** No rows and no pending deletes. */
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) if (!rows.isEmpty()) return false;
        return deleted.isEmpty();
    }

    /** Adds the other DataObject's rows (states kept) that are not here already by primary key. */
    public void merge(DataObject other) throws DataAccessException {
        if (other == null || other == this) return;
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) if (find(r) == null) list(r.getTableName(), true).add(r);
        }
        for (Row r : other.deleted) if (!deleted.contains(r)) deleted.add(r);
    }

    /**
     * The changes that turn this DataObject into the other: rows only in the other are new, rows in both with
     * other values are changed (to the other's values), rows only here are deleted. Rows match by primary key.
     */
    public DataObject diff(DataObject other) throws DataAccessException {
        DataObject d = new DataObject();
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                Row mine = find(r);
                if (mine == null) {
                    Row n = copy(r);
                    n.state = Row.NEW;
                    d.list(n.getTableName(), true).add(n);
                } else if (!sameValues(mine, r)) {
                    Row u = copy(mine);
                    u.changed.clear();
                    for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
                        if (!Objects.equals(mine.get(e.getKey()), e.getValue())) u.set(e.getKey(), e.getValue());
                    }
                    u.state = Row.UPDATED;
                    d.list(u.getTableName(), true).add(u);
                }
            }
        }
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) if (other.find(r) == null) d.deleted.add(copy(r));
        }
        return d;
    }

    private static boolean sameValues(Row a, Row b) {
        for (Map.Entry<String, Object> e : b.getValues().entrySet()) {
            Object x = a.get(e.getKey()), y = e.getValue();
            if (x == null ? y != null : y == null || !(x.equals(y) || x.toString().equals(y.toString()))) return false;
        }
        return true;
    }

    private static Row copy(Row r) {
        Row c = new Row(r.getTableName());
        c.realTable = r.realTable;
        c.getValues().putAll(r.getValues());
        c.changed.addAll(r.getValues().keySet());
        return c;
    }

    /** Pending work for DataAccess: rows by state, in table order. */
    List<Row> rowsInState(int state) {
        List<Row> out = new ArrayList<Row>();
        for (List<Row> rows : tables.values()) for (Row r : rows) if (r.state == state) out.add(r);
        return out;
    }

    List<Row> deletedRows() { return deleted; }

    /** After a successful persist: deleted rows leave, new and changed rows become unchanged. */
    void persisted() {
        deleted.clear();
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                r.state = Row.UNCHANGED;
                r.changed.clear();
            }
        }
    }

    @Override public String toString() { return "DataObject" + tables.values() + (deleted.isEmpty() ? "" : " deleted " + deleted); }
}
