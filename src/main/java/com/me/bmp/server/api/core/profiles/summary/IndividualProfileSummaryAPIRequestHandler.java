/*
 * Serves a GET by handing the request, converted to JSON by BSPAPIUtil, to
 * BSPProfileFacade.getProfileSummary and returning that result under RESPONSE beside a status of
 * 200.
 */
package com.me.bmp.server.api.core.profiles.summary;

import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

/**
 * Returns the summary of an individual profile.
 */
public class IndividualProfileSummaryAPIRequestHandler extends ApiRequestHandler {

    /**
     * One facade is created per handler object and reused by each GET this instance serves.
     */
    BSPProfileFacade profile = new BSPProfileFacade();

    public IndividualProfileSummaryAPIRequestHandler() {
    }

    @Override
    public Object doGet(APIRequest request) throws HttpException {
        try {
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            responseDetails.put("RESPONSE", profile.getProfileSummary(BSPAPIUtil.getInstance().toJSONObject(request)));
            return responseDetails;
        } catch (HttpException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure, JSON errors included, becomes a 400 with no message, and the
            // half-built response is discarded.
            throw new HttpException(400, null);
        }
    }

}
