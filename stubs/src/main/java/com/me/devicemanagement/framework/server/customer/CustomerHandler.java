// Stand-in for the host framework's customer manager: adding a customer stores it in CustomerInfo and calls the
// customer listeners.
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.util.StandInSql;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomerHandler {

    private static CustomerHandler instance;
    private final List<CustomerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CustomerHandler getInstance() {
        if (instance == null) {
            instance = new CustomerHandler();
        }
        return instance;
    }

    public void addCustomerListener(CustomerListener listener) {
        listeners.add(listener);
    }

    /** Adds the customer and returns its id. */
    public Long addCustomer(String customerName) {
        // The next id after the highest, as the reference data sets customer 1 by hand.
        Long customerId = ((Number) StandInSql.value("SELECT COALESCE(MAX(CUSTOMER_ID), 0) + 1 FROM CustomerInfo")).longValue();
        StandInSql.update("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (?, ?)", customerId, customerName);
        CustomerEvent event = new CustomerEvent(customerId);
        for (CustomerListener listener : listeners) {
            listener.customerAdded(event);
        }
        return customerId;
    }
}
