// Stand-in for the host framework's customer listener.
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {

    void firstCustomerAdded(CustomerEvent customerEvent);

    void customerAdded(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);
}
