/*
 * Maps a plugin object to a PluginVersionGroups row: a major version, linked to its PluginGroups
 * entry by cls_group_id.
 */
package com.me.bmp.server.inv.util;

/**
 * A major version of a plugin.
 */
public class PluginVersionMapper implements JsonTableMapper {

    public String getTableName() {
        return "PluginVersionGroups";
    }

    public String[][] getColumnMapping() {
        // Here binary_id fills PLUGIN_VERSION_GROUP_ID.
        return new String[][]{
            {"binary_id", "PLUGIN_VERSION_GROUP_ID"},
            {"cls_group_id", "PLUGIN_GROUP_ID"},
            {"major_version", "MAJOR_PLUGIN_VERSION"},
            {"GuidName", "PLUGIN_NAME"}
        };
    }
}
