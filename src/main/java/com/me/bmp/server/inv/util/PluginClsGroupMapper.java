package com.me.bmp.server.inv.util;

/**
 * A plugin, by class id and type, per customer.
 */
public class PluginClsGroupMapper implements JsonTableMapper {

    public String getTableName() {
        return "PluginGroups";
    }

    public String[][] getColumnMapping() {
        return new String[][]{
            {"binary_id", "PLUGIN_GROUP_ID"},
            {"GUID", "CLS_ID"},
            {"Type", "PLUGIN_TYPE"},
            {"customer_id", "CUSTOMER_ID"}
        };
    }
}
