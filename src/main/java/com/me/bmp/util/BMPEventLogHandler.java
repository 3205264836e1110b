/*
 * Writes one admin event per call into the BMPEventLog table from a JSON description, through one
 * lazily created shared instance; a bad or failed entry is logged as a warning and never thrown to
 * the caller.
 */
package com.me.bmp.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Admin event log, kept in table BMPEventLog.
 */
public class BMPEventLogHandler {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    private static BMPEventLogHandler instance = null;

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized BMPEventLogHandler getInstance() {
        if (instance == null) {
            instance = new BMPEventLogHandler();
        }
        return instance;
    }

    /**
     * {event_id (number or text), customer_id, user_name, remarks, remarks_args?, update_time?};
     * update_time defaults to now. Failures are logged.
     */
    public void BMPEventLogEntry(JSONObject entry) {
        try {
            DataObject dO = DataAccess.constructDataObject();
            Row row = new Row("BMPEventLog");
            // Going through String.valueOf lets event_id be 50352 or "50352"; a missing or
            // non-numeric id throws here, so no row is added.
            row.set("EVENT_ID", Integer.valueOf(String.valueOf(entry.get("event_id"))));
            row.set("CUSTOMER_ID", entry.has("customer_id") ? entry.getLong("customer_id") : null);
            row.set("USER_NAME", entry.optString("user_name", null));
            row.set("REMARKS", entry.optString("remarks", null));
            row.set("REMARKS_ARGS", entry.optString("remarks_args", null));
            // A caller-given update_time is kept as is; otherwise the row gets the current time in
            // milliseconds.
            row.set("UPDATE_TIME", entry.optLong("update_time", System.currentTimeMillis()));
            dO.addRow(row);
            DataAccess.add(dO);
            LOGGER.log(Level.INFO, "Event logged: {0}", entry);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot log event " + entry, ex);
        }
    }
}
