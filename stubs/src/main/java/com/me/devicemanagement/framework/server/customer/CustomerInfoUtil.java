// Stand-in for the host framework's customer lookup: customers in table CustomerInfo, the current one from the
// thread-local context, multi-customer mode from the system property bmp.msp.
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static CustomerInfoUtil instance;

    public static synchronized CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }

    public boolean isMSP() {
        return Boolean.getBoolean("bmp.msp");
    }

    /**
     * The customer of this thread's request; without one, in MSP mode the first customer of the signed-in user, else the
     * first customer (the only one when not MSP).
     */
    public Long getCustomerId() {
        String id = CustomerInfoThreadLocal.getCustomerId();
        if (id != null && !id.isEmpty() && !"null".equalsIgnoreCase(id)) {
            return Long.valueOf(id);
        }
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        if (isMSP() && userId != null) {
            List<Map<Long, String>> own = getCustomersForLoginUser(userId);
            return own.isEmpty() ? null : own.get(0).keySet().iterator().next();
        }
        List<Long> ids = query("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID", null);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** One Properties per customer, with CUSTOMER_ID (Long) and CUSTOMER_NAME. */
    public List getCustomerInfoList() {
        List<Properties> list = new ArrayList<>();
        try {
            for (Object[] row : StandInSql.query("SELECT CUSTOMER_ID, CUSTOMER_NAME FROM CustomerInfo ORDER BY CUSTOMER_ID")) {
                Properties p = new Properties();
                p.put("CUSTOMER_ID", ((Number) row[0]).longValue());
                if (row[1] != null) {
                    p.put("CUSTOMER_NAME", row[1]);
                }
                list.add(p);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read customers", ex);
        }
        return list;
    }

    /** The customers the user may see (LoginUserCustomerMapping), each as a map of its id to its name. */
    public List<Map<Long, String>> getCustomersForLoginUser(Long userId) {
        List<Map<Long, String>> list = new ArrayList<>();
        for (Object[] row : StandInSql.query("SELECT c.CUSTOMER_ID, c.CUSTOMER_NAME FROM CustomerInfo c JOIN LoginUserCustomerMapping m"
                + " ON m.CUSTOMER_ID = c.CUSTOMER_ID WHERE m.DC_USER_ID = ? ORDER BY c.CUSTOMER_ID", userId)) {
            list.add(Collections.singletonMap(((Number) row[0]).longValue(), (String) row[1]));
        }
        return list;
    }

    public Long getCustomerIDForResID(Long resourceId) {
        List<Long> ids = query("SELECT CUSTOMER_ID FROM Resource WHERE RESOURCE_ID = ?", resourceId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    private List<Long> query(String sql, Object param) {
        List<Long> ids = new ArrayList<>();
        try {
            for (Object[] row : StandInSql.query(sql, param == null ? new Object[0] : new Object[]{param})) {
                ids.add(((Number) row[0]).longValue());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Customer lookup failed: " + sql, ex);
        }
        return ids;
    }
}
