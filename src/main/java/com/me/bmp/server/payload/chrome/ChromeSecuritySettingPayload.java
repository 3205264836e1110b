/*
 * Collects Chrome browser policy values into a JSON object for a payload created with the fixed
 * type string CHROME_SECURITY_POLICY. Each key is a policy name and each value is the decimal text
 * of the Integer passed in. Each setter writes one key into the shared payload field, except the
 * autofill setter, which writes three, and a later put on the same key replaces the earlier value.
 * Once the setters have run, setPayloadContent hands the filled object to the inherited
 * setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeSecuritySettingPayload extends CommonPayload {
    /**
     * Every setter writes into this object, and a repeated key keeps only its last value. It
     * starts empty, so a setter that is never called leaves its key out entirely.
     */
    JSONObject payload = new JSONObject();
    
    /**
     * Only the payload field is initialised here. The type and identifiers come from whatever the
     * parent's no-argument constructor sets, not from the fixed type string used by the other
     * constructor.
     */
    public ChromeSecuritySettingPayload() {
	    
    }
	public ChromeSecuritySettingPayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROME_SECURITY_POLICY", payLoadIdentifier, payLoadDisplayName);
    }   
    
    
    
    /**
     * The Integer goes through String.valueOf(Object), so 1 is stored as "1" and a null argument
     * as the four-letter text "null" rather than removing the key. Every Integer setter below
     * converts the same way.
     */
    public void setAllowOutdatedPlugins(Integer AllowOutdatedPlugins) throws JSONException{
        payload.put("AllowOutdatedPlugins", String.valueOf(AllowOutdatedPlugins));
    }
    
    public void setAlwaysAuthorizePlugins(Integer AlwaysAuthorizePlugins) throws JSONException{
        payload.put("AlwaysAuthorizePlugins", String.valueOf(AlwaysAuthorizePlugins));
    }
    /**
     * Sets the general, address and credit card autofill keys to one value. Calling
     * setAllowAutoFillChrome(1) and then setAllowAutoFillCreditCardChrome(0) leaves
     * AutoFillEnabled and AutofillAddressEnabled at "1" and AutofillCreditCardEnabled at "0". In
     * the reverse order, the credit card value is overwritten back to "1".
     */
    public void setAllowAutoFillChrome(Integer autoFillEnabled) throws JSONException{ 
        payload.put("AutoFillEnabled", String.valueOf(autoFillEnabled));/* Auto Fill Settings */  
        payload.put("AutofillAddressEnabled", String.valueOf(autoFillEnabled));/* Address Manager */  
        payload.put("AutofillCreditCardEnabled", String.valueOf(autoFillEnabled));/* Credit card Information Manager */  
    }
    /**
     * Changes only the address key, so it must be called after setAllowAutoFillChrome for its
     * value to survive.
     */
    public void setAllowAutoFillAddressChrome(Integer autofillAddressEnabled) throws JSONException{ 
        payload.put("AutofillAddressEnabled", String.valueOf(autofillAddressEnabled));/* Address Manager */  
    }
    public void setAllowAutoFillCreditCardChrome(Integer AllowAutoFillCreditCardChrome) throws JSONException{ 
        payload.put("AutofillCreditCardEnabled", String.valueOf(AllowAutoFillCreditCardChrome));/* Credit card Information Manager */   
    }
    public void setDeveloperToolsDisabled(Integer DeveloperToolsDisabled) throws JSONException{
        payload.put("DeveloperToolsDisabled", String.valueOf(DeveloperToolsDisabled));
    }
    
    public void setDisableScreenshots(Integer DisableScreenshots) throws JSONException{
        payload.put("DisableScreenshots", String.valueOf(DisableScreenshots));
    }

    public void setDisableSafeBrowsingProceedAnyway(Integer DisableSafeBrowsingProceedAnyway) throws JSONException{
        payload.put("DisableSafeBrowsingProceedAnyway", String.valueOf(DisableSafeBrowsingProceedAnyway));
    }
    
    public void setIncognitoModeAvailability(Integer IncognitoModeAvailability) throws JSONException{
        payload.put("IncognitoModeAvailability", String.valueOf(IncognitoModeAvailability));
    }
    
    public void setSafeBrowsingEnabled(Integer SafeBrowsingEnabled) throws JSONException{
        payload.put("SafeBrowsingEnabled", String.valueOf(SafeBrowsingEnabled));
    }
    
    public void setPrintingEnabled(Integer PrintingEnabled) throws JSONException{
        payload.put("PrintingEnabled", String.valueOf(PrintingEnabled));
    }
    
    public void setSyncDisabled(Integer SyncDisabled) throws JSONException{
        payload.put("SyncDisabled", String.valueOf(SyncDisabled));
    }
    
    public void setSSLErrorOverrideAllowed(Integer SSLErrorOverrideAllowed) throws JSONException{
        payload.put("SSLErrorOverrideAllowed", String.valueOf(SSLErrorOverrideAllowed));
    }
    
    public void setEnableMediaRouter(Integer EnableMediaRouter) throws JSONException{
        payload.put("EnableMediaRouter", String.valueOf(EnableMediaRouter));
    }
    
    public void setShowCastIconInToolbar(Integer ShowCastIconInToolbar) throws JSONException{
        payload.put("ShowCastIconInToolbar", String.valueOf(ShowCastIconInToolbar));
    }
    
    public void setAllowFileSelectionDialogs(Integer AllowFileSelectionDialogs) throws JSONException{
        payload.put("AllowFileSelectionDialogs", String.valueOf(AllowFileSelectionDialogs));
    }
    
    public void setBlockThirdPartyCookies(Integer BlockThirdPartyCookies) throws JSONException{
        payload.put("BlockThirdPartyCookies", String.valueOf(BlockThirdPartyCookies));
    }
    
    public void setDisable3DAPIs(Integer Disable3DAPIs) throws JSONException{
        payload.put("Disable3DAPIs", String.valueOf(Disable3DAPIs));
    }
    
    public void setForceGoogleSafeSearch(Integer ForceGoogleSafeSearch) throws JSONException{
        payload.put("ForceGoogleSafeSearch", String.valueOf(ForceGoogleSafeSearch));
    }
    
    public void setForceYouTubeRestrict(Integer ForceYouTubeRestrict) throws JSONException{
        payload.put("ForceYouTubeRestrict", String.valueOf(ForceYouTubeRestrict));
    }
    
    public void setHardwareAccelerationModeEnabled(Integer HardwareAccelerationModeEnabled) throws JSONException{
        payload.put("HardwareAccelerationModeEnabled", String.valueOf(HardwareAccelerationModeEnabled));
    }
    
    public void setSavingBrowserHistoryDisabled(Integer SavingBrowserHistoryDisabled) throws JSONException{
        payload.put("SavingBrowserHistoryDisabled", String.valueOf(SavingBrowserHistoryDisabled));
    }
    
    public void setTaskManagerEndProcessEnabled(Integer TaskManagerEndProcessEnabled) throws JSONException{
        payload.put("TaskManagerEndProcessEnabled", String.valueOf(TaskManagerEndProcessEnabled));
    }
    
    public void setCloudPrintSubmitEnabled(Integer CloudPrintSubmitEnabled) throws JSONException{
        payload.put("CloudPrintSubmitEnabled", String.valueOf(CloudPrintSubmitEnabled));
    }
    
    public void setCloudPrintProxyEnabled(Integer CloudPrintProxyEnabled) throws JSONException{
        payload.put("CloudPrintProxyEnabled", String.valueOf(CloudPrintProxyEnabled));
    }
    
    /**
     * The method name is plural, but the key written is GoogleUpdate.
     */
    public void setGoogleUpdates(Integer GoogleUpdate) throws JSONException{
        payload.put("GoogleUpdate", String.valueOf(GoogleUpdate));
    }
    
    public void setAllowInstallChromeDev(Integer AllowInstallChromeDev) throws JSONException{
        payload.put("AllowInstallChromeDev", String.valueOf(AllowInstallChromeDev));
    }
    
    public void setAllowInstallChromeBeta(Integer AllowInstallChromeBeta) throws JSONException{
        payload.put("AllowInstallChromeBeta", String.valueOf(AllowInstallChromeBeta));
    }
    
    public void setAllowInstallChromeCanary(Integer AllowInstallChromeCanary) throws JSONException{
        payload.put("AllowInstallChromeCanary", String.valueOf(AllowInstallChromeCanary));
    }
    
   

    
    
    /**
     * Passes the field itself to the parent's setPayloadContent. Whatever the setters put before
     * this call is what the parent receives.
     */
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }    
}
