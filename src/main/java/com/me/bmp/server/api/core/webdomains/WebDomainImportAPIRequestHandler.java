package com.me.bmp.server.api.core.webdomains;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

/**
 * POST only answers status 200 with no RESPONSE key. It reads nothing from the request and
 * performs no import.
 */
public class WebDomainImportAPIRequestHandler extends ApiRequestHandler {

    @Override
    public Object doPost(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);

            return responseJSON;

        } catch (APIHTTPException ex) {
            METrackerUtil.incrementMETrackParams("CSVFileFailedCount", 1);
            throw ex;
        } catch (Exception ex) {
            METrackerUtil.incrementMETrackParams("CSVFileFailedCount", 1);
            throw new HttpException(400, null);
        }
    }

}
