/*
 * Serves a GET that returns the output of DownloadsFacade.getDownloads for the request JSON under
 * RESPONSE with status 200.
 */
package com.me.bmp.server.api.downloads;

import com.me.bmp.server.downloads.DownloadsFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsAPIRequestHandler extends ApiRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try{
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", new DownloadsFacade().getDownloads(apiRequest.toJSONObject()));
            return responseJSON;
        }
        catch (JSONException ex){
            // JSON errors map to 500 and any other exception maps to 400. Both use the code -- and
            // pass the exception message as the only argument.
            throw new APIHTTPException(500, "--", new Object[]{ex.getMessage()}); 
        }
        catch (Exception ex){
            throw new APIHTTPException(400, "--", new Object[]{ex.getMessage()}); 
        }
    }
    
}
