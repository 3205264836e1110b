// Stand-in helper (no framework counterpart): plain parameterised SQL on the data layer's connection, used by the
// small stand-ins that keep their state in tables.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public final class StandInSql {

    private StandInSql() {
    }

    /** Rows of the query, each as an array of its column values. */
    public static List<Object[]> query(String sql, Object... params) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception ex) {
            throw new IllegalStateException("Query failed: " + sql, ex);
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (Exception ex) {
            throw new IllegalStateException("Update failed: " + sql, ex);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
