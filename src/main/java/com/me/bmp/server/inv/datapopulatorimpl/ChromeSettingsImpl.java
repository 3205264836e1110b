/*
 * Stores a browser's content and privacy settings section by adding the resource id and a
 * browser_type copy of BrowserType, then handing the whole object to the populator.
 */
package com.me.bmp.server.inv.datapopulatorimpl;

import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONObject;

/**
 * BrowserInventory.ChromeSettings: {"BrowserType": browser id, "ContentSettings": {...},
 * "PrivacySettings": {...}}, the settings a browser reports outside its Browser entry.
 */
public class ChromeSettingsImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONObject settings = (JSONObject) details.getResponseData();
        settings.put("RESOURCE_ID", details.getResourceId());
        // browser_type is the key ChromeContentSettingsMapper and ChromePrivacySettingsMapper map
        // to MANAGED_BROWSER_ID; get throws when BrowserType is absent.
        settings.put("browser_type", settings.get("BrowserType"));
        return BMPInvDataPopulator.getInstance().addOrUpdateChromeSettings(settings);
    }
}
