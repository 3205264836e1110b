/*
 * Maps a resource id and an extension id to a ResourceToExtensions row, linking a computer to one
 * extension version.
 */
package com.me.bmp.server.inv.util;

/**
 * An extension version installed on a computer.
 */
public class ExtensionToResourceMapper implements JsonTableMapper {

    public String getTableName() {
        return "ResourceToExtensions";
    }

    public String[][] getColumnMapping() {
        return new String[][]{
            {"resource_id", "MANAGED_RESOURCE_ID"},
            {"extension_id", "EXTENSION_ID"}
        };
    }
}
