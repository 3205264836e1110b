package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * BrowserInventory.Plugins: plugins reported outside a Browser entry, which every browser of the
 * scan loads. Each is linked to the browsers already queued for this scan.
 */
public class PluginDetailsBMPImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONArray plugins = (JSONArray) details.getResponseData();
        Iterator browsers = BMPInvDataPopulator.newdo.getRows("ResourceToBrowserRel");
        while (browsers.hasNext()) {
            if (!BMPInvDataPopulator.getInstance().addOrUpdatePluginDetails(details.getResourceId(), (Row) browsers.next(), plugins)) {
                return false;
            }
        }
        return true;
    }
}
