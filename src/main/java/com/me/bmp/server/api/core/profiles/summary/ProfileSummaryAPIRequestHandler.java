/*
 * Serves a GET that passes the JSON form of the request to
 * BSPProfileFacade.getOverallProfileStatus and returns its result under RESPONSE with status 200.
 */
package com.me.bmp.server.api.core.profiles.summary;

import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class ProfileSummaryAPIRequestHandler extends ApiRequestHandler {

    BSPProfileFacade profile = new BSPProfileFacade();

    public ProfileSummaryAPIRequestHandler() {
    }

    @Override
    public Object doGet(APIRequest request) throws HttpException {
        try {
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            responseDetails.put("RESPONSE", profile.getOverallProfileStatus(BSPAPIUtil.getInstance().toJSONObject(request)));

            return responseDetails;
        } catch (HttpException ex) {
            // An HttpException from the facade is rethrown as it is, so its own status reaches the
            // caller; anything else falls to the 400 below.
            throw ex;
        } catch (Exception ex) {
            throw new HttpException(400, null);
        }
    }

}
