/*
 * Handles a POST that imports web domains from an uploaded CSV. FileUploadManager resolves the
 * CSV_FILE_ID in msg_body to a file path, and processWebDomainImportFromCSV receives only that
 * path, under the key file_path.
 */
package com.me.bmp.server.api.core.webdomains;

import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class WebDomainImportAPIRequestHandler extends ApiRequestHandler {

    @Override
    public Object doPost(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            // getLong throws if CSV_FILE_ID is missing or not numeric, which lands in the 400
            // branch.
            String filePath = FileUploadManager.getFilePath(request.toJSONObject().getJSONObject("msg_body").getLong("CSV_FILE_ID"));
            responseJSON.put("RESPONSE", new BulkWebDomainImport().processWebDomainImportFromCSV(new JSONObject().put("file_path", filePath)));

            return responseJSON;

        } catch (APIHTTPException ex) {
            // Failures are counted under the literal key CSVFileFailedCount, and this path keeps
            // no total count.
            METrackerUtil.incrementMETrackParams("CSVFileFailedCount", 1);
            throw ex;
        } catch (Exception ex) {
            METrackerUtil.incrementMETrackParams("CSVFileFailedCount", 1);
            throw new HttpException(400, null);
        }
    }

}
