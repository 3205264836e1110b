/*
 * Maps a browser object to an InstalledBrowsers row, keeping the agent's ProductVersion apart from
 * a separate bspBrowserVersion.
 */
package com.me.bmp.server.inv.util;

/**
 * A browser version installed in the customer's network.
 */
public class InstalledBrowserMapper implements JsonTableMapper {

    public String getTableName() {
        return "InstalledBrowsers";
    }

    public String[][] getColumnMapping() {
        // browser_version_id fills BROWSER_GROUP_ID, which links the row to its browser group.
        return new String[][]{
            {"ApplicationName", "APPLICATION_NAME"},
            {"browser_version_id", "BROWSER_GROUP_ID"},
            {"ProductVersion", "APPLICATION_VERSION"},
            {"bspBrowserVersion", "BSP_APPLICATION_VERSION"},
            {"customerId", "CUSTOMER_ID"}
        };
    }
}
