/*
 * Names of the web-domain and installed-browser inventory tables, with one nested class per table
 * holding its column names, so queries and rows can use the constants instead of string literals.
 */
package com.me.bmp.server.constants;

/**
 * Table and column names of the inventory tables.
 */
public class BMPTableConstants {

    /**
     * The constant names do not always match the tables: resourcetobrowser names
     * ResourceToBrowserRel, and browserapplication names InstalledBrowsers, the table
     * InstalledBrowserMapper also writes.
     */
    public static final String resourcetowebdomains = "ResourceToWebDomains";
    public static final String webdomains = "WebDomains";
    public static final String resourcetobrowser = "ResourceToBrowserRel";
    public static final String browserapplication = "InstalledBrowsers";

    public static class WEB_DOMAINS_TABLE {
        public static final String webDomainId = "WEB_DOMAIN_ID";
        public static final String webDomainName = "WEB_DOMAIN_NAME";
        public static final String customerDetail = "CUSTOMER_ID";
    }

    public static class RESOURCE_TO_WEB_DOMAINS {
        public static final String webDomainId = "WEB_DOMAIN_ID";
        public static final String resourceId = "MANAGED_RESOURCE_ID";
    }

    public static class RESOURCE_TO_BROWSER_TABLE_DETAILS {
        public static final String browser_app_id = "APPLICATION_ID";
        public static final String resource_id = "MANAGED_RESOURCE_ID";
        /**
         * installed_time reads the LAST_ACCESS_TIME column.
         */
        public static final String installed_time = "LAST_ACCESS_TIME";
    }

    public static class BROWSER_APPLICATION_TABLE_DETAILS {
        public static final String appId = "APPLICATION_ID";
        public static final String appName = "APPLICATION_NAME";
        public static final String appVersion = "APPLICATION_VERSION";
    }
}
