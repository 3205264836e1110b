// Stand-in for the host framework's per-customer parameter store, kept in the stand-in table CustomerParams
// (stub-schema.sql).
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.simple.JSONObject;

public class CustomerParamsHandler {

    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public String getParameterValue(String name, Long customerId) throws SQLException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?")) {
            ps.setString(1, name);
            ps.setObject(2, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public synchronized void addOrUpdateParameter(String name, String value, Long customerId) throws SQLException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (execute(conn, "UPDATE CustomerParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", value, name, customerId) == 0) {
                execute(conn, "INSERT INTO CustomerParams (PARAM_VALUE, PARAM_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", value, name, customerId);
            }
        }
    }

    public void addOrUpdateParameters(JSONObject nameToValue, Long customerId) throws SQLException {
        for (Object name : nameToValue.keySet()) {
            Object value = nameToValue.get(name);
            addOrUpdateParameter(name.toString(), value == null ? null : value.toString(), customerId);
        }
    }

    private static int execute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
