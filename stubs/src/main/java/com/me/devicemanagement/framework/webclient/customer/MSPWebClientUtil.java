// Stand-in for the host's check of a requested customer against the customers a user may see.
package com.me.devicemanagement.framework.webclient.customer;

import java.util.List;
import java.util.Map;

public class MSPWebClientUtil {

    /** Whether one of the maps (customer id to name) holds the customer id. */
    public static boolean isCustomerIDAvailableInCustomerList(String customerId, List<Map<Long, String>> customers) {
        try {
            Long id = Long.valueOf(customerId.trim());
            return customers.stream().anyMatch(customer -> customer.containsKey(id));
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
