/*
 * Maps a browser's PrivacySettings object to one InvChromePrivacyRestrict row, keyed by resource
 * id and browser id.
 */
package com.me.bmp.server.inv.util;

/**
 * Privacy settings of a browser on a computer: 0 enabled, 1 disabled, 2 prompt.
 */
public class ChromePrivacySettingsMapper implements JsonTableMapper {

    public String getTableName() {
        return "InvChromePrivacyRestrict";
    }

    /**
     * Values are copied as sent, so {DoNotTrack: 0} gives DO_NOT_TRACK 0; a JSON null becomes a
     * null column.
     */
    public String[][] getColumnMapping() {
        return new String[][]{
            {"resource_id", "MANAGED_RESOURCE_ID"},
            {"browser_type", "MANAGED_BROWSER_ID"},
            {"SafeBrowsing", "SAFE_BROWSING"},
            {"SearchSuggest", "SEARCH_SUGGEST"},
            {"PasswordManager", "PASSWORD_MANAGER"},
            {"Autofill", "AUTOFILL"},
            {"DoNotTrack", "DO_NOT_TRACK"}
        };
    }
}
