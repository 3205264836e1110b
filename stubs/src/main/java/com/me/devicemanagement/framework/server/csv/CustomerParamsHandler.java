// Stand-in for the host framework's per-customer parameter store, kept in the stand-in table CustomerParams
// (stub-schema.sql).
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.util.StandInSql;

import org.json.simple.JSONObject;

public class CustomerParamsHandler {

    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public String getParameterValue(String name, Long customerId) {
        return (String) StandInSql.value("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", name, customerId);
    }

    public synchronized void addOrUpdateParameter(String name, String value, Long customerId) {
        if (StandInSql.update("UPDATE CustomerParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", value, name, customerId) == 0) {
            StandInSql.update("INSERT INTO CustomerParams (PARAM_VALUE, PARAM_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", value, name, customerId);
        }
    }

    public void addOrUpdateParameters(JSONObject nameToValue, Long customerId) {
        for (Object name : nameToValue.keySet()) {
            Object value = nameToValue.get(name);
            addOrUpdateParameter(name.toString(), value == null ? null : value.toString(), customerId);
        }
    }
}
