/*
 * Stores visited domains: the populator's user-activity data object is prepared for the resource,
 * each domain is added to it in array order, and the shared data object is then written in a
 * single update.
 */
package com.me.bmp.server.inv.datapopulatorimpl;

import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;
import com.me.bmp.server.util.BSPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BrowserInventory.Domains: visited domains reported outside a Browser entry, each naming its
 * browser id under BrowserType (0 when absent).
 */
public class DomainDetailsBMPImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        BMPInvDataPopulator populator = BMPInvDataPopulator.getInstance();
        populator.initializeUserActivityDO(new JSONObject(), details.getResourceId());
        JSONArray domains = (JSONArray) details.getResponseData();
        for (int i = 0; i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            // opt does not throw when BrowserType is absent; putting the resulting null leaves
            // browser_type unset.
            domain.put("browser_type", domain.opt("BrowserType"));
            populator.addOrUpdateDomainDetail(details.getResourceId(), domain);
        }
        // Skipping an empty data object avoids an update when nothing was queued, as with an empty
        // domain array.
        if (!BMPInvDataPopulator.useractivitydo.isEmpty()) {
            BSPUtil.getPersistence().update(BMPInvDataPopulator.useractivitydo);
        }
        return true;
    }
}
