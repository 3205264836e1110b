/*
 * Serves a GET request for a plugins summary. The request is converted to JSON by BSPAPIUtil and
 * passed to PluginFacade.getPluginsSummary, and the result is returned in a JSON body alongside a
 * status of 200.
 */
package com.me.bmp.server.api.plugins;

import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.plugins.PluginFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.http.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginSummaryAPIRequestHandler extends ApiRequestHandler
{
    @Override
    public Object doGet(APIRequest apiRequest) throws HttpException
    {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", new PluginFacade().getPluginsSummary(BSPAPIUtil.getInstance().toJSONObject(apiRequest)));
            return responseJSON;
        }
        catch (JSONException ex) {
            // A JSONException becomes a 500 that carries its message, while any other failure
            // becomes a 500 with no message.
            throw new HttpException(500, ex.getMessage());
        }
        catch (Exception ex) {
            throw new HttpException(500, null);
        }
    }
    
}
