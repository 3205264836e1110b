/*
 * Serves a GET that returns BrowserSettingsFacade.getSettingsData, given the full request JSON,
 * under RESPONSE with status 200.
 */
package com.me.bmp.server.api.devices.details;

import com.me.bmp.server.inv.BrowserSettingsFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class IndividualDeviceBrowserSettings extends ApiRequestHandler {
    @Override
    public Object doGet(APIRequest request) throws HttpException {
        JSONObject responseJSON = new JSONObject();
        try {
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", new BrowserSettingsFacade().getSettingsData(request.toJSONObject()));
            return responseJSON;
        } catch (Exception ex) {
            // Any exception thrown above, whatever its type, becomes a 500 carrying the exception
            // message.
            throw new HttpException(500, ex.getMessage());   
        }
    }
}
