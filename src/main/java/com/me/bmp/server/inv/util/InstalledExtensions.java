/*
 * Maps an extension object to an ExtensionDetails row, one per extension version, linked to its
 * ExtensionGroups entry through extension_group_id.
 */
package com.me.bmp.server.inv.util;

/**
 * A version of an extension.
 */
public class InstalledExtensions implements JsonTableMapper {

    public String getTableName() {
        return "ExtensionDetails";
    }

    public String[][] getColumnMapping() {
        // ExtensionName, not Name, is the key read for the NAME column.
        return new String[][]{
            {"Id", "ID"},
            {"Version", "VERSION"},
            {"extension_group_id", "EXTENSION_GROUP_ID"},
            {"ExtensionName", "NAME"},
            {"ShortName", "SHORT_NAME"},
            {"Description", "DESCRIPTION"},
            {"customer_id", "CUSTOMER_ID"}
        };
    }
}
