/*
 * Creates, regenerates or invalidates an API key for the integration service by passing request
 * messages to APIKeyUtil. Each method reads its inputs from the message's msg_header: login_id and
 * user_id come from filters, and the key ID comes from resource_identifier.dcap_id. It copies them
 * into a property object and returns or passes on APIKeyUtil's result, and the class keeps no
 * state between calls.
 */
package com.me.bmp.server.integration.desktopcentral;

import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;

import org.json.JSONObject;

public class DCIntegrationAuthKeyHandler {
    
        
    public JSONObject generateAPIKeyForDCIntegration(JSONObject jsonObject) throws Exception {

        JSONObject responseJSON = null;
        APIAuthKeyHandler apiAuthKeyHandler = new APIAuthKeyHandler();
        APIKeyUtil akeyutil= APIKeyUtil.getNewInstance();
        Object apiKey = null;
        // A missing msg_header, filters or login_id makes getJSONObject or getLong throw
        // JSONException, which reaches the caller.
        Long loginId = jsonObject.getJSONObject("msg_header").getJSONObject("filters").getLong("login_id");
        // This lookup runs before the new key is created, so it finds any key the login already
        // had for this service; it is used only to add api_key_id to the response.
        apiKey = apiAuthKeyHandler.getApiKeyForLoginID(loginId, APIAuthKeyHandler.getDCBSPIntegServiceID(DMUserHandler.getUserID(loginId)));
        JSONObject apiKeyProp = new JSONObject();
        // The same filters.user_id fills both USER_ID and logged_in_user, while the service ID and
        // the scope list are keyed on login_id.
        apiKeyProp.put("USER_ID",jsonObject.getJSONObject("msg_header").getJSONObject("filters").getLong("user_id"));
        apiKeyProp.put("logged_in_user",jsonObject.getJSONObject("msg_header").getJSONObject("filters").getLong("user_id"));
        apiKeyProp.put("SERVICE_ID", APIAuthKeyHandler.getDCBSPIntegServiceID(DMUserHandler.getUserID(loginId)));
        apiKeyProp.put("scope_ids", apiAuthKeyHandler.getAllAPIScopesForUser(loginId));

        responseJSON = akeyutil.createAPIKey(apiKeyProp);
        if(apiKey != null){
            responseJSON.put("api_key_id", DBUtil.getValueFromDB("APIKeyInfo", "API_KEY", apiKey, "API_KEY_ID"));
        }
                                     
        return responseJSON;
    }
    
    
    public JSONObject regenerateAPIKeyForDCIntegration(JSONObject jsonObject) throws Exception {

        APIKeyUtil akeyutil= APIKeyUtil.getNewInstance();
        JSONObject apiKeyProp = new JSONObject();
        // dcap_id is read with get rather than getLong, so it is passed on in whatever JSON type
        // the message carries.
        apiKeyProp.put("API_KEY_ID",jsonObject.getJSONObject("msg_header").getJSONObject("resource_identifier").get("dcap_id"));
        apiKeyProp.put("logged_in_user", jsonObject.getJSONObject("msg_header").getJSONObject("filters").get("user_id"));

        return akeyutil.regenerateAPIKey(apiKeyProp);
    }

     public boolean invalidateAPIkeyForDCIntegration(JSONObject jsonObject) throws Exception {
        APIKeyUtil akeyutil= APIKeyUtil.getNewInstance();
        JSONObject apiKeyProp = new JSONObject();
        apiKeyProp.put("API_KEY_ID",jsonObject.getJSONObject("msg_header").getJSONObject("resource_identifier").get("dcap_id"));
        apiKeyProp.put("logged_in_user", jsonObject.getJSONObject("msg_header").getJSONObject("filters").get("user_id"));
        
        return akeyutil.invalidateAPIKey(apiKeyProp);
    }
    
   
   
}
