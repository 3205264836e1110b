/*
 * Stores extensions listed outside a Browser entry: each gets the resource id, the user name and a
 * browser_type copy of BrowserType, then goes to the populator in array order.
 */
package com.me.bmp.server.inv.datapopulatorimpl;

import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BrowserInventory.Extensions: extensions reported outside a Browser entry, each naming its
 * browser id under BrowserType.
 */
public class ExtensionDetailsImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONArray extensions = (JSONArray) details.getResponseData();
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = extensions.getJSONObject(i);
            extension.put("RESOURCE_ID", details.getResourceId());
            extension.put("UserName", details.getUserName());
            extension.put("browser_type", extension.get("BrowserType"));
            // The first extension the populator rejects ends the loop with false, so the scan is
            // rolled back; later entries are not tried.
            if (!BMPInvDataPopulator.getInstance().addOrUpdateExtensionDetailsInRes(extension)) {
                return false;
            }
        }
        return true;
    }
}
