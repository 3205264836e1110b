package com.me.bmp.server.inv.util;

/**
 * An extension, by its id and browser, per customer.
 */
public class ExtensionMapper implements JsonTableMapper {

    public String getTableName() {
        return "ExtensionGroups";
    }

    public String[][] getColumnMapping() {
        return new String[][]{
            {"Id", "ID"},
            {"browser_type", "BROWSER_TYPE"},
            {"customer_id", "CUSTOMER_ID"}
        };
    }
}
