// Stand-in for the host framework's older name of the per-thread customer context; same values as the framework class.
package com.adventnet.sym.server.admin;

public class CustomerInfoThreadLocal extends com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal {
}
