/*
 * Handles a PUT that starts a web domain CSV import. A webdomain_id in the resource identifier is
 * renamed to webdomain-group_id before the JSON reaches
 * BulkWebDomainImport.processWebDomainImport. METrackerUtil counters track import attempts and
 * failures.
 */
package com.me.bmp.server.api.core.webdomains;

import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.constants.MEBMPTrackerConstants;
import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class WebDomainCloneCsvImportAPIRequestHandler extends ApiRequestHandler {

    public WebDomainCloneCsvImportAPIRequestHandler() {
    }

    public Object doPut(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            JSONObject json = BSPAPIUtil.getInstance().toJSONObject(request);
            // A missing msg_header or resource_identifier throws here and is reported as a 400
            // below. The rename runs only when webdomain_id is present, so a request that already
            // uses webdomain-group_id passes unchanged.
            if (json.getJSONObject("msg_header").getJSONObject("resource_identifier").has("webdomain_id")) {
                JSONUtil.renameKey(json.getJSONObject("msg_header").getJSONObject("resource_identifier"), "webdomain_id", "webdomain-group_id");
            }
            // The attempt is counted after the rename, so a request rejected above raises the
            // failed count but not the total.
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileTotalImportCount, 1);
            responseDetails.put("RESPONSE", new BulkWebDomainImport().processWebDomainImport(json));
            return responseDetails;
        } catch (APIHTTPException ex) {
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileFailedCount, 1);
            throw ex;
        } catch (Exception e) {
            // Unexpected errors are counted as failures too, then reported as a 400 with no
            // message.
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileFailedCount, 1);
            throw new HttpException(400, null);
        }
    }
}
