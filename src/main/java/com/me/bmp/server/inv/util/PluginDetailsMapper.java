/*
 * Maps a plugin object to a PluginDetails row that holds the full file version under its
 * major-version group.
 */
package com.me.bmp.server.inv.util;

/**
 * A full version of a plugin, per customer.
 */
public class PluginDetailsMapper implements JsonTableMapper {

    public String getTableName() {
        return "PluginDetails";
    }

    public String[][] getColumnMapping() {
        // Here binary_id fills PLUGIN_ID.
        return new String[][]{
            {"binary_id", "PLUGIN_ID"},
            {"version_group_id", "PLUGIN_VERSION_GROUP_ID"},
            {"FileVersion", "MINOR_PLUGIN_VERSION"},
            {"customer_id", "CUSTOMER_ID"}
        };
    }
}
