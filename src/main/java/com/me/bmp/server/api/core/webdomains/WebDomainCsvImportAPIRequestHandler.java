/*
 * Serves the web domain CSV import: GET reports an import's status and POST starts an import. GET
 * reads resource_identifier straight from request.toJSONObject() and gives only that object to
 * getCsvImportStatus. POST passes the whole request JSON from BSPAPIUtil to processWebDomainImport
 * with no key renaming.
 */
package com.me.bmp.server.api.core.webdomains;

import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.constants.MEBMPTrackerConstants;
import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class WebDomainCsvImportAPIRequestHandler extends ApiRequestHandler {

    public WebDomainCsvImportAPIRequestHandler() {
    }

    @Override
    public Object doGet(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            // This throws if msg_header or resource_identifier is absent, which becomes a 400
            // below.
            JSONObject json = request.toJSONObject().getJSONObject("msg_header").getJSONObject("resource_identifier");
            responseDetails.put("RESPONSE", new BulkWebDomainImport().getCsvImportStatus(json));
            return responseDetails;
        } catch (APIHTTPException ex) {
            // Any APIHTTPException from the status lookup is replaced by a fixed COM0004 error
            // without arguments, so its own code and details are not returned.
            throw new APIHTTPException("COM0004", new Object[0]);
        } catch (Exception e) {
            throw new HttpException(400, null);
        }
    }

    @Override
    public Object doPost(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            // The attempt is counted before the request is converted or processed, and both catch
            // blocks add to the failed count.
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileTotalImportCount, 1);
            responseDetails.put("RESPONSE", new BulkWebDomainImport().processWebDomainImport(BSPAPIUtil.getInstance().toJSONObject(request)));
            return responseDetails;
        } catch (APIHTTPException ex) {
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileFailedCount, 1);
            throw ex;
        } catch (Exception e) {
            METrackerUtil.incrementMETrackParams(MEBMPTrackerConstants.csvFileFailedCount, 1);
            throw new HttpException(400, null);
        }
    }
}
