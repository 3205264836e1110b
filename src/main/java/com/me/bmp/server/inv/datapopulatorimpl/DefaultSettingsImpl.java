/*
 * Stores the default-browser section by wrapping the agent's value with the resource id and
 * passing it to the populator, whose result decides whether the scan is kept.
 */
package com.me.bmp.server.inv.datapopulatorimpl;

import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONObject;

/**
 * BrowserInventory.DefaultBrowser: the name of the computer's default browser.
 */
public class DefaultSettingsImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONObject defaultBrowser = new JSONObject();
        defaultBrowser.put("resource_id", details.getResourceId());
        // The response data goes in as sent, whatever its JSON type.
        defaultBrowser.put("DefaultBrowser", details.getResponseData());
        return BMPInvDataPopulator.getInstance().addOrUpdateDefaultBrowser(defaultBrowser);
    }
}
