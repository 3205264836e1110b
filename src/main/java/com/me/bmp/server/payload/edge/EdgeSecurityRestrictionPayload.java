/*
 * Builds the JSON content of an Edge security-restriction payload of type EDGE_SECURITY_PAYLOAD.
 * Most setters copy the option code as a string to one Edge-prefixed key, and some copy it to an
 * unprefixed key as well. The developer-tools, password-manager and autofill setters translate the
 * code for the unprefixed key, while the Edge key gets a mapped or a raw code. Some Edge keys can
 * be written by more than one setter, such as the autofill address and credit-card keys, so the
 * last call wins. setPayloadContent() passes the accumulated object to CommonPayload.
 */
package com.me.bmp.server.payload.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeSecurityRestrictionPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public EdgeSecurityRestrictionPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName)
            throws JSONException{
        super(payloadVersion, "EDGE_SECURITY_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * 0 writes "1" to both keys. 1 writes "2" to the Edge key and "0" to AllowDeveloperTools, so
     * the unprefixed key holds the inverse of the input. Any other code writes "-1" to both. A
     * null argument throws NullPointerException at the comparison.
     */
    public void setAllowDeveloperTools(Integer value) throws JSONException{
        if (value == 0) {
            payload.put("EdgeDeveloperToolsDisabled" , String.valueOf(1));
            payload.put("AllowDeveloperTools", String.valueOf(1));
        } else if(value == 1){
            payload.put("EdgeDeveloperToolsDisabled" , String.valueOf(2));
            payload.put("AllowDeveloperTools", String.valueOf(0));
        } else {
            payload.put("EdgeDeveloperToolsDisabled", String.valueOf(-1));
            payload.put("AllowDeveloperTools", String.valueOf(-1));
        }
    }

    /**
     * Writes only the unprefixed AllowExtensions key, and no Edge key is set here.
     */
    public void seAllowExtensions(Integer value) throws JSONException{
        payload.put("AllowExtensions",String.valueOf(value));
    }

    /**
     * The same untranslated code goes to both keys, so 0 gives "0" in each.
     */
    public void setAllowInPrivate(Integer value) throws JSONException{
        payload.put("AllowInPrivate",String.valueOf(value));
        payload.put("EdgeIncognitoModeAvailability",String.valueOf(value));
    }

    public void setAllowCVList(Integer value) throws JSONException{
        payload.put("AllowCVList",String.valueOf(value));
    }

    public void setAllowDoNotTrack(Integer value) throws JSONException{
        payload.put("AllowDoNotTrack",String.valueOf(value));
        payload.put("EdgeMetricsReportingEnabled",String.valueOf(value));
    }

    /**
     * Only the unprefixed key is translated, into "No", "Yes" or "-1". The Edge key always gets
     * the raw code, so 1 gives "Yes" and "1", and 7 gives "-1" and "7".
     */
    public void setAllowPasswordManager(Integer value) throws JSONException{
        if(value==0){
            payload.put("AllowPasswordManager", "No");
        }else if(value==1){
            payload.put("AllowPasswordManager", "Yes");
        }else{
            payload.put("AllowPasswordManager", "-1");
        }
        payload.put("EdgePasswordManager",String.valueOf(value));
    }

    /**
     * Both keys receive the same untranslated string.
     */
    public void setAllowSmartScreen(Integer value) throws JSONException{
        payload.put("AllowSmartScreen",String.valueOf(value));
        payload.put("EdgeSafeBrowsingEnabled",String.valueOf(value));
    }

    public void setPreventAccessToAboutFlagsInMicrosoftEdge(Integer value) throws JSONException{
        payload.put("PreventAccessToAboutFlagsInMicrosoftEdge",String.valueOf(value));
    }

    /**
     * Both keys receive the same untranslated string.
     */
    public void setPreventSmartScreenPromptOverride(Integer value) throws JSONException{
        payload.put("PreventSmartScreenPromptOverride",String.valueOf(value));
        payload.put("EdgeDisableSafeBrowsingProceedAnyway",String.valueOf(value));
    }
    public void setPreventSmartScreenPromptOverrideFiles(Integer value) throws JSONException{
        payload.put("PreventSmartScreenPromptOverrideForFiles",String.valueOf(value));
        payload.put("EdgePreventSmartScreenPromptOverrideForFiles",String.valueOf(value));
    }
    public void setAllowOutdatedPlugins(Integer value) throws JSONException{
        payload.put("EdgeAllowOutdatedPlugins",String.valueOf(value));
    }
    public void setAlwaysAuthorizePlugins(Integer value) throws JSONException{
        payload.put("EdgeAlwaysAuthorizePlugins",String.valueOf(value));
    }
    /**
     * AllowAutofill gets "No", "Yes" or "-1", as in setAllowPasswordManager, while the three Edge
     * autofill keys get the raw code. For example, 1 writes "Yes" plus "1" three times.
     */
    public void setAllowAutoFillChrome(Integer value) throws JSONException{
        if(value==0){
            payload.put("AllowAutofill", "No");
        }else if(value==1){
            payload.put("AllowAutofill", "Yes");
        }else{
            payload.put("AllowAutofill", "-1");
        }
        // The address and credit-card keys written here are also written by the two setters below,
        // so whichever call runs last decides each of those keys.
        payload.put("EdgeAutoFillEnabled",String.valueOf(value));
        payload.put("EdgeAutofillAddressEnabled",String.valueOf(value));
        payload.put("EdgeAutofillCreditCardEnabled",String.valueOf(value));
    }

    /**
     * When called after setAllowAutoFillChrome, replaces only the address key that method set and
     * leaves the other two keys as they were.
     */
    public void setAllowAutoFillAddressChrome(Integer value) throws JSONException{
        payload.put("EdgeAutofillAddressEnabled",String.valueOf(value));
    }
    public void setAllowAutoFillCreditCardChrome(Integer value) throws JSONException{
        payload.put("EdgeAutofillCreditCardEnabled",String.valueOf(value));
    }

    public void setDisableScreenshots(Integer value) throws JSONException {
        payload.put("EdgeDisableScreenshots",String.valueOf(value));
    }

    public void setSafeBrowsingEnabled(Integer value) throws JSONException {
    }

    /**
     * From here on, each setter copies its code unchanged to a single key, so a null argument is
     * stored as the text "null".
     */
    public void setPrintingEnabled(Integer value) throws JSONException {
        payload.put("EdgePrintingEnabled",String.valueOf(value));
    }

    public void setSyncDisabled(Integer value) throws JSONException {
        payload.put("EdgeSyncDisabled",String.valueOf(value));
    }

    public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
        payload.put("EdgeSSLErrorOverrideAllowed",String.valueOf(value));
    }

    public void setEnableMediaRouter(Integer value) throws JSONException {
        payload.put("EdgeEnableMediaRouter",String.valueOf(value));
    }

    public void setShowCastIconInToolbar(Integer value) throws JSONException {
        payload.put("EdgeShowCastIconInToolbar",String.valueOf(value));
    }

    public void setAllowFileSelectionDialogs(Integer value) throws JSONException {
        payload.put("EdgeAllowFileSelectionDialogs",String.valueOf(value));
    }

    public void setBlockThirdPartyCookies(Integer value) throws JSONException {
        payload.put("EdgeBlockThirdPartyCookies",String.valueOf(value));
    }

    public void setDisable3DAPIs(Integer value) throws JSONException {
        payload.put("EdgeDisable3DAPIs",String.valueOf(value));
    }

    public void setForceGoogleSafeSearch(Integer value) throws JSONException {
        payload.put("EdgeForceGoogleSafeSearch",String.valueOf(value));
    }

    public void setForceYouTubeRestrict(Integer value) throws JSONException {
        payload.put("EdgeForceYouTubeRestrict",String.valueOf(value));
    }

    public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException {
        payload.put("EdgeHardwareAccelerationModeEnabled",String.valueOf(value));
    }

    public void setSavingBrowserHistoryDisabled(Integer value) throws JSONException {
        payload.put("EdgeSavingBrowserHistoryDisabled",String.valueOf(value));
    }

    public void setTaskManagerEndProcessEnabled(Integer value) throws JSONException {
        payload.put("EdgeTaskManagerEndProcessEnabled",String.valueOf(value));
    }

    public void setCloudPrintSubmitEnabled(Integer value) throws JSONException {
        payload.put("EdgeCloudPrintSubmitEnabled",String.valueOf(value));
    }

    public void setCloudPrintProxyEnabled(Integer value) throws JSONException {
        payload.put("EdgeCloudPrintProxyEnabled",String.valueOf(value));
    }

    public void setEdgeUpdate(Integer value) throws JSONException {
        payload.put("EdgeUpdate",String.valueOf(value));
    }

    public void setAllowInstallEdgeDev(Integer value) throws JSONException {
        payload.put("AllowInstallEdgeDev",String.valueOf(value));
    }

    public void setAllowInstallEdgeBeta(Integer value) throws JSONException {
        payload.put("AllowInstallEdgeBeta",String.valueOf(value));
    }

    public void setAllowInstallEdgeCanary(Integer value) throws JSONException {
        payload.put("AllowInstallEdgeCanary",String.valueOf(value));
    }

    /**
     * Passes the object built by the setters to the inherited setPayloadContent(JSONObject).
     */
    public void setPayloadContent() throws JSONException{
        setPayloadContent(payload);
    }
}
