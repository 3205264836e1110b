// Stand-in for the framework's older customer context; answers as the framework's CustomerInfoUtil.
package com.adventnet.sym.server.admin;

public class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerId() {
        return com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
    }

    public boolean isMSP() {
        return com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP();
    }
}
