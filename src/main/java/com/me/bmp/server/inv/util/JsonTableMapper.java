package com.me.bmp.server.inv.util;

/**
 * Describes how one agent JSON object becomes a row of one table. Implementations have a public
 * no-argument constructor, since the populator creates them by class name.
 */
public interface JsonTableMapper {

    String getTableName();

    /**
     * Pairs of {JSON key, column}; a key absent from the JSON leaves its column unset.
     */
    String[][] getColumnMapping();
}
