// Stand-in for the host framework's scope-of-management event: a computer and its customer.
package com.me.devicemanagement.framework.server.admin;

public class SoMEvent {

    public final Long resourceID;
    public final Long customerID;

    public SoMEvent(Long resourceId, Long customerId) {
        this.resourceID = resourceId;
        this.customerID = customerId;
    }

    @Override
    public String toString() {
        return "SoMEvent[resource=" + resourceID + ", customer=" + customerID + "]";
    }
}
