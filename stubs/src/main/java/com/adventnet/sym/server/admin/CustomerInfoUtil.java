// Stand-in for the host framework's older name of the customer lookup; it is the framework CustomerInfoUtil.
package com.adventnet.sym.server.admin;

public class CustomerInfoUtil extends com.me.devicemanagement.framework.server.customer.CustomerInfoUtil {

    private static CustomerInfoUtil instance;

    public static synchronized CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }
}
