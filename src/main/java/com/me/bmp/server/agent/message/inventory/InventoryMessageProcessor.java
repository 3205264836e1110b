package com.me.bmp.server.agent.message.inventory;

import com.me.bmp.agent.handlers.command.WebActivityCommandResponseHandler;
import com.me.bmp.server.agent.message.AbstractMessageProcessor;
import com.me.bmp.server.inv.datapopulator.BMPInvDataHandler;

import org.json.JSONObject;

public class InventoryMessageProcessor extends AbstractMessageProcessor {

    /**
     * AssetScan: the message itself is the scan object (RESOURCE_ID, user fields, BrowserInventory,
     * Inetcpl at its top level).
     */
    public void updateInventoryData(JSONObject message) throws Exception {
        new BMPInvDataHandler().updateInventoryData(message);
    }

    /**
     * UserActivity: the message carries RESOURCE_ID and a BrowserHistory array, as the response
     * data of the web-activity command does, and is stored the same way.
     */
    public void updateBrowserHistory(JSONObject message) throws Exception {
        JSONObject response = new JSONObject();
        response.put("RESOURCE_ID", message.get("RESOURCE_ID"));
        response.put("CommandResponse", new JSONObject().put("ResponseData", message));
        new WebActivityCommandResponseHandler().processResponse(response);
    }
}
