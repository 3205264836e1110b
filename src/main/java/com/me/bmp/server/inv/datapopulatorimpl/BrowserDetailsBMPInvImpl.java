package com.me.bmp.server.inv.datapopulatorimpl;

import com.me.bmp.agent.handlers.command.WebActivityCommandResponseHandler;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BrowserInventory.Browser: one object per installed browser. A browser's Domains and Downloads
 * are web activity: they are taken out before the browser is stored and then stored the way the
 * web-activity command response is, under the browser id the populator resolved.
 */
public class BrowserDetailsBMPInvImpl implements BMPInventory {

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONArray browsers = (JSONArray) details.getResponseData();
        for (int i = 0; i < browsers.length(); i++) {
            JSONObject browser = browsers.getJSONObject(i);
            browser.put("RESOURCE_ID", details.getResourceId());
            browser.put("UserName", details.getUserName());
            JSONObject activity = new JSONObject();
            for (String key : new String[]{"Domains", "Downloads"}) {
                if (browser.has(key)) {
                    activity.put(key, browser.remove(key));
                }
            }
            if (!BMPInvDataPopulator.getInstance().addOrUpdateBrowserDetails(browser)) {
                return false;
            }
            if (activity.length() > 0) {
                activity.put("BrowserType", browser.get("BrowserId"));
                JSONObject response = new JSONObject().put("RESOURCE_ID", details.getResourceId());
                response.put("CommandResponse", new JSONObject().put("ResponseData",
                        new JSONObject().put("BrowserHistory", new JSONArray().put(activity))));
                new WebActivityCommandResponseHandler().processResponse(response);
            }
        }
        return true;
    }
}
