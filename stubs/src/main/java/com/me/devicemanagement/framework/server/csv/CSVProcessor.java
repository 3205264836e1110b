// Stand-in for the host framework's CSV import processor: stages an uploaded CSV's records in the operation's table
// and runs the operation's task (operations in bmp/csv-operations.properties); names the per-customer parameters
// (CustomerParamsHandler) that report an operation's progress.
package com.me.devicemanagement.framework.server.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Properties;

public class CSVProcessor {

    public static String getProcessedLabel(String operation) {
        return operation + "_processed";
    }

    public static String getFailedLabel(String operation) {
        return operation + "_failed";
    }

    public static String getStatusLabel(String operation) {
        return operation + "_status";
    }

    public static String getTotalLabel(String operation) {
        return operation + "_total";
    }

    /**
     * Starts a fresh import for the customer (its rows staged earlier for the operation go, processed and failed
     * are 0), stages every record of the CSV, records the total, and runs the task on this thread.
     */
    public static void processCSV(String operation, Reader csv, Long customerId, Long userId) throws Exception {
        Properties operations = new Properties();
        try (InputStream in = CSVProcessor.class.getClassLoader().getResourceAsStream("bmp/csv-operations.properties")) {
            operations.load(in);
        }
        String[] columns = operations.getProperty(operation + ".columns").split(",");
        String sql = "INSERT INTO " + operations.getProperty(operation + ".table") + " (" + String.join(", ", columns)
                + ", CUSTOMER_ID) VALUES (" + String.join(", ", Collections.nCopies(columns.length + 1, "?")) + ")";
        int total = 0;
        try (CSVReader reader = new CSVReader(csv); Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             PreparedStatement clear = conn.prepareStatement("DELETE FROM " + operations.getProperty(operation + ".table") + " WHERE CUSTOMER_ID = ?")) {
            clear.setObject(1, customerId);
            clear.executeUpdate();
            for (String[] record = reader.readNext(); record != null; record = reader.readNext()) {
                for (int i = 0; i < columns.length; i++) {
                    ps.setString(i + 1, i < record.length ? record[i].trim() : null);
                }
                ps.setObject(columns.length + 1, customerId);
                ps.executeUpdate();
                total++;
            }
        }
        CustomerParamsHandler.getInstance().addOrUpdateParameter(getTotalLabel(operation), String.valueOf(total), customerId);
        CustomerParamsHandler.getInstance().addOrUpdateParameter(getProcessedLabel(operation), "0", customerId);
        CustomerParamsHandler.getInstance().addOrUpdateParameter(getFailedLabel(operation), "0", customerId);
        CustomerParamsHandler.getInstance().addOrUpdateParameter(getStatusLabel(operation), "IN_PROGRESS", customerId);
        Properties props = new Properties();
        props.put("customer_id", customerId);
        props.put("userId", userId);
        SchedulerAPI.runTask(operations.getProperty(operation + ".task"), props);
    }
}
