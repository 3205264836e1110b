// Stand-in for the host framework's per-thread customer context (values are strings, as the callers pass them).
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();
    private static final ThreadLocal<String> SUMMARY_PAGE = new ThreadLocal<>();

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getSkipCustomerFilter() {
        return SKIP_CUSTOMER_FILTER.get();
    }

    public static void setSkipCustomerFilter(String skip) {
        SKIP_CUSTOMER_FILTER.set(skip);
    }

    public static String getSummaryPage() {
        return SUMMARY_PAGE.get();
    }

    public static void setSummaryPage(String summaryPage) {
        SUMMARY_PAGE.set(summaryPage);
    }

    /** Marks a call from the web client; nothing here reads it. */
    public static void setIsClientCall(String isClientCall) {
    }
}
