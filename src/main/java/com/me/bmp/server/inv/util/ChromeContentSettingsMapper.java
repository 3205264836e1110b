/*
 * Maps a browser's ContentSettings object to one InvChromeContentRestrict row, keyed by resource
 * id and browser id.
 */
package com.me.bmp.server.inv.util;

/**
 * Content settings of a browser on a computer: 0 enabled, 1 disabled, 2 prompt.
 */
public class ChromeContentSettingsMapper implements JsonTableMapper {

    public String getTableName() {
        return "InvChromeContentRestrict";
    }

    /**
     * Keys absent from the agent's object leave their columns unset: {Cookies: 1, Popups: 2} sets
     * only COOKIES 1 and POPUPS 2.
     */
    public String[][] getColumnMapping() {
        return new String[][]{
            {"resource_id", "MANAGED_RESOURCE_ID"},
            {"browser_type", "MANAGED_BROWSER_ID"},
            {"Cookies", "COOKIES"},
            {"Images", "IMAGES"},
            {"JavaScript", "JAVASCRIPT"},
            {"Plugins", "PLUGINS"},
            {"Popups", "POPUPS"},
            {"Location", "GEOLOCATION"},
            {"Notifications", "NOTIFICATIONS"}
        };
    }
}
