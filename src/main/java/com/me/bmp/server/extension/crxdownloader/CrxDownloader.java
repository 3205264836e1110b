/*
 * Downloads browser-extension packages and store metadata into a destination folder named in the
 * caller's JSON. Chrome CRX and Firefox-style XPI files go through DownloadManager. Edge store
 * details, manifests and thumbnails come from HTTP GETs whose JSON bodies are stored on the passed
 * ExtensionRepoDetailObject. For Edge, downloadEdgeExtensionJson must run first, since the
 * manifest and thumbnail methods read the extensionDetail it sets. Failures surface as
 * APIHTTPException codes: BSP_EXT0001 for not found, BSP_EXT0002 for connection failures, and
 * BSP_EXT0003 or COM0004 otherwise.
 */
package com.me.bmp.server.extension.crxdownloader;

import com.me.bmp.server.extension.ExtensionRepoDetailObject;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CrxDownloader {

    private Logger logger = Logger.getLogger(CrxDownloader.class.getName());

    /**
     * Takes the source URL from the Chrome store ID when type is web_store and from
     * crx_hosted_path otherwise. It saves the file to dest_path/extension.crx and records that
     * path in details under crx_path for the caller.
     */
    public void downloadCrx(JSONObject details) throws Exception{
        String appId = "";
        String crxPath = "";
        String crxFilename = "";
        String link = "";


        try{
            String type = details.getString("type");
            if(type.equalsIgnoreCase("web_store")){
                appId = details.optString("app_id");
                link = new CrxDownloaderObject().getChromeCrxUrl(appId);
            } else{
                link = details.getString("crx_hosted_path");
            }
            crxPath = details.getString("dest_path");
            crxFilename = crxPath + File.separator + "extension.crx";
            details.put("crx_path",crxFilename);
        }catch (JSONException ex){
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
        }

        // Status 404 maps to BSP_EXT0001, CONNECTION_FAILED to BSP_EXT0002 and any other
        // non-SUCCESS value to BSP_EXT0003; on success the method returns normally.
        DownloadStatus status = DownloadManager.getInstance().downloadFile(link, crxFilename);
        int downloadStatus = status.getStatus();
        if (downloadStatus == 404) {
            throw new APIHTTPException("BSP_EXT0001");
        } else if (downloadStatus == DownloadStatus.CONNECTION_FAILED){
            throw new APIHTTPException("BSP_EXT0002");
        } else if (downloadStatus != DownloadStatus.SUCCESS) {
            throw new APIHTTPException("BSP_EXT0003");
        }
    }

    /**
     * Follows the same flow as downloadCrx for a package at xpi_url, saved as extension.xpi. The
     * path is still stored under the crx_path key, so callers read one key for both formats.
     */
    public void downloadXPI(JSONObject details) throws  Exception{
        String appId = "";
        String crxPath = "";
        String crxFilename = "";
        String link = "";

        try{
            link = details.getString("xpi_url");
            crxPath = details.getString("dest_path");
            crxFilename = crxPath + File.separator + "extension.xpi";
            details.put("crx_path",crxFilename);
        }catch (JSONException ex){
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
        }

        DownloadStatus status = DownloadManager.getInstance().downloadFile(link, crxFilename);
        // Unlike downloadCrx, a connection failure is not singled out here and becomes BSP_EXT0003
        // like every other non-404 failure.
        if (status.getStatus() != DownloadStatus.SUCCESS) {
            if (status.getStatus() == 404) {
                throw new APIHTTPException("BSP_EXT0001");
            } else {
                throw new APIHTTPException("BSP_EXT0003");
            }
        }
    }

    /**
     * Fetches the Edge store's product details for app_id into extensionDetail, which
     * downloadEdgeManifestJson and downloadEdgeThumbNail both read afterwards.
     */
    public void downloadEdgeExtensionJson(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException {

        String appId = details.optString("app_id");
        String link = new CrxDownloaderObject().getChromiumEdgeExtensionJsonUrl(appId);
        DMHttpRequest dmHttpRequest = new DMHttpRequest();
        dmHttpRequest.url = link;
        dmHttpRequest.method = "GET";

        try {
            extensionRepoDetailObject.extensionDetail = executeDMHttpRequest(dmHttpRequest);
        }catch (APIHTTPException ex){
            String errorCode = ex.toJSONObject().getString("error_code");
            if(errorCode.equals("BSP_EXT0001")) {
                // Not found at the primary URL: try the fallback URL
                downloadEdgeExtensionJsonFallBackMethod(details, extensionRepoDetailObject);
            }
            else{
                // Other error codes propagate to the caller, and so does any failure of the
                // fallback request itself.
                throw ex;
            }
        }
    }

    /**
     * Sends the same GET as the primary lookup, but to the alternate Edge endpoint; its errors are
     * not caught here.
     */
    private void downloadEdgeExtensionJsonFallBackMethod(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException{
        String appId = details.optString("app_id");
        String link = new CrxDownloaderObject().getChromiumEdgeExtensionJsonFallBackUrl(appId);
        DMHttpRequest dmHttpRequest = new DMHttpRequest();
        dmHttpRequest.url = link;
        dmHttpRequest.method = "GET";

        extensionRepoDetailObject.extensionDetail = executeDMHttpRequest(dmHttpRequest);
    }

    /**
     * Acts only when type is web_store; for any other type it returns without setting
     * manifestJSON.
     */
    public void downloadEdgeManifestJson(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws Exception {
        try {
            String type = details.getString("type");
            JSONObject extensionDetail = extensionRepoDetailObject.extensionDetail;

            if (type.equalsIgnoreCase("web_store")) {
                if (extensionDetail == null) {

                    logger.log(Level.SEVERE, "*** Unable to get Extension Manifest Data as Extension Detail JSON is null *** \n");
                    throw new Exception("Extension Detail JSON is null");
                }
                // A non-blank manifestUrl takes priority and is fetched. Otherwise an inline
                // manifest string is parsed as JSON, and with neither present the detail JSON is
                // logged before failing.
                if (extensionDetail.has("manifestUrl") && !extensionDetail.getString("manifestUrl").trim().isEmpty()) {
                    String link = extensionDetail.getString("manifestUrl");
                    DMHttpRequest dmHttpRequest = new DMHttpRequest();
                    dmHttpRequest.method = "GET";
                    dmHttpRequest.url = link;
                    extensionRepoDetailObject.manifestJSON = executeDMHttpRequest(dmHttpRequest);
                } else if (extensionDetail.has("manifest")) {
                    extensionRepoDetailObject.manifestJSON = new JSONObject(extensionDetail.getString("manifest"));
                } else {
                    logger.log(Level.SEVERE, "*** Unable to get Extension Manifest *** Printing extension Detail JSON *** \n" + extensionDetail);
                    throw new Exception("Extension Manifest is not available");
                }
            }
        } catch (JSONException ex) {
            // JSON errors, such as a missing type key or an unparsable inline manifest, are logged
            // and rethrown unchanged.
            logger.log(Level.SEVERE, "Exception Occurred!!!",ex);
            throw ex;
        }
    }

    /**
     * Downloads the icon named by extensionDetail's thumbnail field to dest_path/icon.png and
     * records the bare file name under img_file. A missing or empty thumbnail only logs and
     * returns.
     */
    public void downloadEdgeThumbNail(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException {
        String thumbnail = "";
        String link = "";
        link = extensionRepoDetailObject.extensionDetail.optString("thumbnail",null);
        // Protocol-relative URLs get an explicit scheme
        if(link != null && link.startsWith("//")){
            link = "http:"+link;
        }
        else if(link == null || link.isEmpty()){
            logger.log(Level.SEVERE," ** Extension image not available **");
            return;
        }
        String crxPath = details.getString("dest_path");
        thumbnail = crxPath +File.separator+ "icon.png";
        // downloadFile throws on any failure, so reaching the next line means the download
        // succeeded.
        int status = downloadFile(link,thumbnail);
        logger.log(Level.INFO, " *** Download status for image download is *** "+status);
        if(status == DownloadStatus.SUCCESS){
            // keep only the file name after the last separator
            String imageFile = thumbnail.substring(thumbnail.lastIndexOf(File.separatorChar) + 1, thumbnail.length());
            // With dest_path /data/ext, the file is /data/ext/icon.png and img_file is set to
            // icon.png.
            details.put("img_file",imageFile);
        }
    }

    /**
     * Turns any non-success status into an exception, so a returned value is always SUCCESS. Its
     * generic failure code is COM0004 rather than BSP_EXT0003.
     */
    private Integer downloadFile(String url, String fileName) {
        DownloadStatus status = DownloadManager.getInstance().downloadFile(url, fileName);
        int downloadStatus = status.getStatus();
        if (downloadStatus == 404) {
            throw new APIHTTPException("BSP_EXT0001");
        }
        else if (downloadStatus == DownloadStatus.CONNECTION_FAILED) {
            throw new APIHTTPException("BSP_EXT0002");
        }
        else if (downloadStatus != DownloadStatus.SUCCESS) {
            logger.log(Level.INFO, "Download status not success - status is " + status);
            throw new APIHTTPException("COM0004");
        }
        return downloadStatus;
    }

    /**
     * Runs the caller's request and parses the body as a JSON object. Status 404 gives BSP_EXT0001
     * and any other non-200 status gives BSP_EXT0003.
     */
    private JSONObject executeDMHttpRequest(DMHttpRequest dmHttpRequest) throws JSONException{
        DMHttpResponse dmHttpResponse = SyMUtil.executeDMHttpRequest(dmHttpRequest);
        String responseString = dmHttpResponse.responseBodyAsString;
        if(dmHttpResponse.status == 404) {
            throw new APIHTTPException("BSP_EXT0001");
        }
        else  if(dmHttpResponse.status != 200){
            throw new APIHTTPException("BSP_EXT0003");
        }
        JSONObject resultJSONObject = new JSONObject();
        if(responseString!= null){
            resultJSONObject = new JSONObject(responseString);
            // A 200 response with no headers whose body carries ERROR_CODE 80007 is reported as a
            // connection failure, BSP_EXT0002.
            if(dmHttpResponse.responseHeaders==null && resultJSONObject.has("ERROR_CODE") && resultJSONObject.getInt("ERROR_CODE") == 80007){
                logger.log(Level.SEVERE," *** download failed for the URL - "+dmHttpRequest.url+" *** ");
                throw new APIHTTPException("BSP_EXT0002");
            }
            return resultJSONObject;
        }
        else{
            // A 200 response with no body is reported as not found.
            logger.log(Level.SEVERE," --- Download Failed : URL Error --- URI tried is --- "+dmHttpRequest.url);
            throw new APIHTTPException("BSP_EXT0001");
        }
    }
}
