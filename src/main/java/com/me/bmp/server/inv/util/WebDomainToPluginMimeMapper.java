package com.me.bmp.server.inv.util;

/**
 * A plugin MIME type used on a visited domain.
 */
public class WebDomainToPluginMimeMapper implements JsonTableMapper {

    public String getTableName() {
        return "PluginsToWebDomains";
    }

    public String[][] getColumnMapping() {
        return new String[][]{
            {"site_id", "WEB_DOMAIN_ID"}
        };
    }
}
