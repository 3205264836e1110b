/*
 * Reads and writes name-value parameters in two tables, BspParams for global values and
 * BspParamsToCustRel for per-customer values, and offers small request and cleanup helpers. Get
 * and add-or-update share paramCriteria and differ only in table and customer id. Read and write
 * failures are logged and swallowed, so callers get null or no effect rather than an exception.
 */
package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

/**
 * Product-wide helpers: the persistence handle, the global parameters (BspParams) and the
 * per-customer parameters (BspParamsToCustRel), the single sign-on id of a request.
 */
public class BSPUtil {

    /**
     * One Persistence object is built when the class loads and is handed to every caller.
     */
    private static final Persistence PERSISTENCE = new Persistence();

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");

    /** Name of the cookie that carries the single sign-on session id. */
    private static final String SSO_COOKIE = "JSESSIONIDSSO";

    private static BSPUtil instance = null;

    public static BSPUtil getInstance() {
        if (instance == null) {
            instance = new BSPUtil();
        }
        return instance;
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    /**
     * The value of the global parameter, or null when it is unset or cannot be read.
     */
    public static String getBSPParameter(String name) {
        // A null customer id leaves the lookup to the name alone.
        Row row = getParamRow("BspParams", name, null);
        return row == null ? null : (String) row.get("PARAM_VALUE");
    }

    public static void addOrUpdateBSPParameter(String name, String value) {
        addOrUpdateParam("BspParams", name, value, null);
    }

    public static void removeBSPParameter(String name) {
        try {
            // Deletes every global row with this name; a failure is only logged.
            DataAccess.delete("BspParams", new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot remove BSP parameter " + name, ex);
        }
    }

    /**
     * The value of the customer's parameter, or null when it is unset or cannot be read.
     */
    public static String getBSPParamsToCustRelFromDB(String name, Long customerId) {
        // A null customerId drops the customer filter, so any customer's row with this name may be
        // returned.
        Row row = getParamRow("BspParamsToCustRel", name, customerId);
        return row == null ? null : (String) row.get("PARAM_VALUE");
    }

    public static void addOrUpadteBSPParamsToCustRel(String name, String value, Long customerId) {
        addOrUpdateParam("BspParamsToCustRel", name, value, customerId);
    }

    private static Criteria paramCriteria(String table, String name, Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn(table, "PARAM_NAME"), name, QueryConstants.EQUAL);
        // Without a customer, the criteria match on name only.
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        return criteria;
    }

    private static Row getParamRow(String table, String name, Long customerId) {
        try {
            DataObject dO = DataAccess.get(table, paramCriteria(table, name, customerId));
            // An empty result maps to null, the same answer a read failure gives.
            return dO.isEmpty() ? null : dO.getRow(table);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read parameter " + name + " of " + table, ex);
            return null;
        }
    }

    private static void addOrUpdateParam(String table, String name, String value, Long customerId) {
        try {
            DataObject dO = DataAccess.get(table, paramCriteria(table, name, customerId));
            // No row yet means an insert, with CUSTOMER_ID set only when one is given; otherwise
            // only PARAM_VALUE of the found row changes. Either way, the single update call below
            // writes it.
            if (dO.isEmpty()) {
                Row row = new Row(table);
                row.set("PARAM_NAME", name);
                row.set("PARAM_VALUE", value);
                if (customerId != null) {
                    row.set("CUSTOMER_ID", customerId);
                }
                dO.addRow(row);
            } else {
                Row row = dO.getRow(table);
                row.set("PARAM_VALUE", value);
                dO.updateRow(row);
            }
            DataAccess.update(dO);
        } catch (Exception ex) {
            // A failed write is logged at WARNING and not rethrown, so a caller cannot tell that
            // the value was not stored.
            LOGGER.log(Level.WARNING, "Cannot store parameter " + name + " of " + table, ex);
        }
    }

    /**
     * The single sign-on id from the request's cookies, or null.
     */
    public String getSSOId(Cookie[] cookies) {
        // A null cookie array gives null, and the first cookie named JSESSIONIDSSO wins.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SSO_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Closes both quietly; either may be null.
     */
    public void closeDataSetAndConnection(DataSet ds, Connection conn) {
        // Separate try blocks let the connection still close when closing the data set fails; both
        // failures are logged at FINE.
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Cannot close data set", ex);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Cannot close connection", ex);
        }
    }
}
