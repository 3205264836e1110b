// Stand-in for the framework's customer context (minimal: the members the views call).
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** The thread's customer, else the one customer (1). */
    public Long getCustomerId() {
        String id = CustomerInfoThreadLocal.getCustomerId();
        return id != null ? Long.valueOf(id) : Long.valueOf(1L);
    }

    /** Multi-customer mode: the bmp.msp setting. */
    public boolean isMSP() {
        return Boolean.getBoolean("bmp.msp");
    }
}
