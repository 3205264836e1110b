// Stand-in for the host framework's add-on manager: add-ons in table AddOns (with the class of each add-on's
// handler), their status per customer in AddOnStatus (0 disabled, 1 enabled, 2 enabled for the free computers).
// A status change runs the handler's pre handling, the enable post handling when the add-on is enabled for the
// selected computers (resource_ids; for all computers and for a disable the pre handling does its own), stores the
// status, tells the handler, writes the customer's add-on meta file and runs the post handling. A refusal puts the
// handler's error into the request.
package com.me.devicemanagement.framework.addons;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnHandler {

    private static final Logger LOGGER = Logger.getLogger(AddOnHandler.class.getName());
    private static AddOnHandler instance;

    public static synchronized AddOnHandler getInstance() {
        if (instance == null) {
            instance = new AddOnHandler();
        }
        return instance;
    }

    /** Each add-on with its status for the current customer: add_on_name, add_on_status. */
    public JSONArray getAddOnsDetails() {
        JSONArray details = new JSONArray();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        for (Object[] row : StandInSql.query("SELECT a.ADD_ON_NAME, s.STATUS FROM AddOns a LEFT JOIN AddOnStatus s ON a.ADD_ON_ID = s.ADD_ON_ID AND s.CUSTOMER_ID = ? ORDER BY a.ADD_ON_ID", customerId)) {
            details.put(new JSONObject().put("add_on_name", row[0]).put("add_on_status", row[1] == null ? 0 : ((Number) row[1]).intValue()));
        }
        return details;
    }

    /** {add_on_name, status, resource_ids?} for the current customer. */
    public boolean enableOrDisableAddOns(JSONObject request) throws Exception {
        return enableOrDisableAddOnsForSpecificCustomer(request, CustomerInfoUtil.getInstance().getCustomerId());
    }

    public boolean enableOrDisableAddOnsForAllCustomers(JSONObject request) throws Exception {
        boolean done = true;
        for (Object customer : CustomerInfoUtil.getInstance().getCustomerInfoList()) {
            done &= enableOrDisableAddOnsForSpecificCustomer(new JSONObject(request.toMap()), (Long) ((Properties) customer).get("CUSTOMER_ID"));
        }
        return done;
    }

    public boolean enableOrDisableAddOnsForSpecificCustomer(JSONObject request, Long customerId) throws Exception {
        String name = request.getString("add_on_name");
        int status = request.getInt("status");
        List<Object[]> addOn = StandInSql.query("SELECT ADD_ON_ID, HANDLER_CLASS FROM AddOns WHERE UPPER(ADD_ON_NAME) = UPPER(?)", name);
        if (addOn.isEmpty()) {
            LOGGER.log(Level.WARNING, "No add-on named {0}", name);
            return false;
        }
        Long addOnId = ((Number) addOn.get(0)[0]).longValue();
        String previousCustomer = CustomerInfoThreadLocal.getCustomerId();
        CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
        try {
            JSONObject json = new JSONObject(request.toString());
            json.put("customer_id", customerId);
            if (json.has("resource_ids")) {
                JSONArray ids = new JSONArray();
                for (Object id : request.getJSONArray("resource_ids")) {
                    ids.put(((Number) id).longValue());
                }
                json.put("resource_ids", ids);
            }
            AddOnsApplicationHandler handler = getHandler((String) addOn.get(0)[1]);
            if (handler != null && !handler.addOnPreHandling(status, json)) {
                LOGGER.log(Level.WARNING, "Add-on {0} refused status {1}: {2}", new Object[]{name, status, json.opt("error")});
                request.putOpt("error", json.opt("error"));
                return false;
            }
            if (handler != null && status != 0 && request.has("resource_ids") && !handler.addOnEnablePostHandling(status, json)) {
                return false;
            }
            long now = System.currentTimeMillis() / 1000L;
            if (StandInSql.update("UPDATE AddOnStatus SET STATUS = ?, UPDATED_TIME = ? WHERE ADD_ON_ID = ? AND CUSTOMER_ID = ?", status, now, addOnId, customerId) == 0) {
                // The next id after the highest, as the reference data sets its rows' ids by hand.
                StandInSql.update("INSERT INTO AddOnStatus (ADD_ON_STATUS_ID, ADD_ON_ID, CUSTOMER_ID, STATUS, UPDATED_TIME)"
                        + " SELECT COALESCE(MAX(ADD_ON_STATUS_ID), 0) + 1, ?, ?, ?, ? FROM AddOnStatus", addOnId, customerId, status, now);
            }
            if (handler != null) {
                handler.addOnStatusUpdated(status, json);
            }
            generateAddonsMeta(customerId);
            return handler == null || handler.addOnPostHandling(status, json);
        } finally {
            CustomerInfoThreadLocal.setCustomerId(previousCustomer);
        }
    }

    /** Writes the customer's add-on statuses to <client data dir of the customer>/addons-meta.json. */
    public void generateAddonsMeta(Long customerId) throws Exception {
        JSONArray addOns = new JSONArray();
        for (Object[] row : StandInSql.query("SELECT a.ADD_ON_NAME, s.STATUS, s.UPDATED_TIME FROM AddOns a JOIN AddOnStatus s ON a.ADD_ON_ID = s.ADD_ON_ID WHERE s.CUSTOMER_ID = ? ORDER BY a.ADD_ON_ID", customerId)) {
            addOns.put(new JSONObject().put("add_on_name", row[0]).put("status", row[1]).put("updated_time", row[2]));
        }
        DCMetaDataUtil meta = DCMetaDataUtil.getInstance();
        String file = meta.getClientDataParentDir() + File.separator + meta.getClientDataDirRelative(customerId) + File.separator + AddOnConstants.meta_FILE;
        ApiFactoryProvider.getFileAccessAPI().writeFile(file, new JSONObject().put("addons", addOns).toString().getBytes("UTF-8"));
    }

    /** The handlers of all add-ons. */
    public List<AddOnsApplicationHandler> getApplicationHandlers() {
        List<AddOnsApplicationHandler> handlers = new java.util.ArrayList<>();
        for (Object[] row : StandInSql.query("SELECT HANDLER_CLASS FROM AddOns WHERE HANDLER_CLASS IS NOT NULL ORDER BY ADD_ON_ID")) {
            handlers.add(getHandler((String) row[0]));
        }
        return handlers;
    }

    private AddOnsApplicationHandler getHandler(String className) {
        if (className == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className);
            try {
                return (AddOnsApplicationHandler) cls.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException ex) {
                return (AddOnsApplicationHandler) cls.getDeclaredConstructor().newInstance();
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load add-on handler " + className, ex);
        }
    }
}
