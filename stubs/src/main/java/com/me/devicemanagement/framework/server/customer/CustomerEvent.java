// Stand-in for the host framework's customer event.
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {

    public Long customerID;

    public CustomerEvent(Long customerID) {
        this.customerID = customerID;
    }
}
