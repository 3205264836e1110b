/*
 * Builds the content of a browser data-leakage policy payload as a JSON object whose values are
 * all strings. Each setter takes an option code and writes it under one or more keys, often an
 * unprefixed key plus an Edge-prefixed copy and sometimes an FF-prefixed key, so one call sets the
 * same rule in several places. A few setters translate the code first, into words such as yes/no
 * or into a different number. The setters only fill the local object, and nothing they write
 * reaches the base class until setPayloadContent() passes it on.
 */
package com.me.bmp.server.payload.dataleakagepolicy;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLeakagePayload extends CommonPayload {

    /**
     * Holds every key the setters write. A key written twice keeps the later value, because
     * JSONObject.put replaces an existing entry.
     */
    JSONObject payload = new JSONObject();

    /**
     * Relies on the superclass's no-argument constructor, so no payload type string is passed;
     * only the other constructor supplies DATA_LEAKAGE_PAYLOAD.
     */
    public DataLeakagePayload() {

    }

    public DataLeakagePayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName)
            throws JSONException{
        super(payloadVersion, "DATA_LEAKAGE_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * The Integer is converted with String.valueOf, so 1 becomes "1" and a null argument is stored
     * as the text "null" instead of failing. The same holds for every setter here that does no
     * comparison.
     */
    public void setPrintingEnabled(Integer value) throws JSONException{
        payload.put("PrintingEnabled",String.valueOf(value));
        payload.put("EdgePrintingEnabled",String.valueOf(value));
    }

    public void setAudioCaptureAllowed(Integer value) throws JSONException{
        payload.put("AudioCaptureAllowed",String.valueOf(value));
    }

    /**
     * A code of 0 is stored as "2", and any other code is stored unchanged, so 1 gives "1". A null
     * argument throws NullPointerException when it is unboxed for the comparison.
     */
    public void setDefaultGeolocationSettings(Integer value) throws JSONException{
        if(value==0){
            value=2;
        }
        payload.put("DefaultGeolocationSetting",String.valueOf(value));
    }
    public void setPasswordManagerEnabled(Integer value) throws JSONException{
        payload.put("PasswordManager",String.valueOf(value));
        payload.put("EdgePasswordManager",String.valueOf(value));
    }
    public void setPasswordManagerEnabledinFF(Integer value) throws JSONException{
        payload.put("FFOfferToSavePasswords",String.valueOf(value));
    }
    /**
     * One call writes the same code under three keys: the unprefixed, the FF-prefixed and the
     * Edge-prefixed key.
     */
    public void setSyncDisabled(Integer value) throws JSONException{
        payload.put("SyncDisabled",String.valueOf(value));
        payload.put("FFDisableFirefoxAccounts",String.valueOf(value));
        payload.put("EdgeSyncDisabled",String.valueOf(value));
    }
    /**
     * Also writes CloudPrintProxyEnabled, the key that setCloudPrintProxyEnabled writes, so
     * whichever of the two runs last decides that key.
     */
    public void setCloudPrintSubmit(Integer value) throws JSONException{
        payload.put("CloudPrintSubmitEnabled",String.valueOf(value));
        payload.put("EdgeCloudPrintSubmitEnabled",String.valueOf(value));
        payload.put("CloudPrintProxyEnabled",String.valueOf(value));
        payload.put("EdgeCloudPrintProxyEnabled",String.valueOf(value));
    }
    public void setCloudPrintProxyEnabled(Integer value) throws JSONException{
        payload.put("CloudPrintProxyEnabled",String.valueOf(value));
    }
    public void setEnableMediaRouter(Integer value) throws JSONException{
        payload.put("EnableMediaRouter",String.valueOf(value));
        payload.put("EdgeEnableMediaRouter",String.valueOf(value));
    }

    public void setVideoCaptureAllowed(Integer value) throws JSONException{
        payload.put("VideoCaptureAllowed",String.valueOf(value));
    }

    public void setAllowFileSelectionDialog(Integer value) throws JSONException{
        payload.put("AllowFileSelectionDialogs",String.valueOf(value));
        payload.put("EdgeAllowFileSelectionDialogs",String.valueOf(value));

    }

    /**
     * Maps 0 to "no", 1 to "yes" and any other code to "-1", so 5 gives "-1". A null argument
     * throws NullPointerException at the first comparison.
     */
    public void setAllowAutoFillIE(Integer value) throws JSONException{
        String payloadValue = "-1";
        if(value==0){
            payloadValue="no";
        }else if(value==1){
            payloadValue="yes";
        }
        payload.put("AllowAutofill", String.valueOf(payloadValue));
    }

    public void setAutoFillEnabled(Integer value) throws JSONException{
        payload.put("AutoFillEnabled",String.valueOf(value));
    }

    public void setAllowAutoFillAddressChrome(Integer value) throws JSONException{
        payload.put("AutofillAddressEnabled",String.valueOf(value));
        payload.put("EdgeAutofillAddressEnabled",String.valueOf(value));
    }

    public void setAllowAutoFillCreditCardChrome(Integer value) throws JSONException{
        payload.put("AutofillCreditCardEnabled",String.valueOf(value));
        payload.put("EdgeAutofillCreditCardEnabled",String.valueOf(value));
    }
    /**
     * Uses the same mapping as setAllowAutoFillIE but writes it under AllowPasswordManager, for
     * example 1 gives "yes".
     */
    public void setAllowPasswordManagerIE(Integer value) throws JSONException{
        String payloadValue = "-1";
        if(value==0){
            payloadValue="no";
        }else if(value==1){
            payloadValue="yes";
        }

        payload.put("AllowPasswordManager",String.valueOf(payloadValue));
    }
    public void setSavingBrowsingHistoryDisabled(Integer value) throws JSONException{
        payload.put("SavingBrowserHistoryDisabled",String.valueOf(value));
        payload.put("EdgeSavingBrowserHistoryDisabled",String.valueOf(value));
    }

    public void setSavingBrowsingHistoryDisabledInFF(Integer value) throws JSONException{
        payload.put("FFSanitizeOnShutdown",String.valueOf(value));
    }

    /**
     * One code sets two styles of value. 1 gives FF "always" and block "0". 0 gives "never" and
     * block "1". 2 gives "from visited" and block "0". Any other code leaves the defaults "Not
     * Configured" and "Not configured", which differ in case. The Chrome and Edge block keys
     * always receive the same string.
     */
    public void setAllowThirdPartyCookies(Integer value) throws JSONException{
            String val="Not Configured";
            String chromeVal="Not configured";
            if(value==1){
                val="always";
                chromeVal="0";

            }else if(value==0){
                val="never";
                chromeVal="1";
            }else if(value==2){
                val="from visited";
                chromeVal="0";
            }
        payload.put("FFAcceptThirdPartyCookies",val);
        payload.put("BlockThirdPartyCookies",chromeVal);
        payload.put("EdgeBlockThirdPartyCookies",chromeVal);
    }
    public void setSitePerProcess(Integer value) throws JSONException{
        payload.put("SitePerProcess",String.valueOf(value));
        payload.put("EdgeSitePerProcess",String.valueOf(value));
    }
    /**
     * The only setter that takes a String, which is stored as given without conversion.
     */
    public void setIsolateOrigins(String value) throws JSONException{
        payload.put("IsolateOrigins",value);
    }
    /**
     * A code of 1 is raised to 2 before it is stored, so inputs 1 and 2 both give "2" and 0 stays
     * "0". A null argument throws NullPointerException on unboxing.
     */
    public void setNetworkPrediction(Integer value) throws JSONException{
        if(value==1){
            value=2;
        }
        payload.put("NetworkPredictionOptions",String.valueOf(value));
        payload.put("EdgeNetworkPredictionOptions",String.valueOf(value));
    }

    public void setPromptForDownload(Integer value) throws JSONException{
        payload.put("PromptForDownloadLocation",String.valueOf(value));
        payload.put("EdgePromptForDownloadLocation",String.valueOf(value));
    }
    public void setAllowDeletingHistory(Integer value) throws JSONException{
        payload.put("AllowDeletingBrowserHistory",String.valueOf(value));
        payload.put("EdgeAllowDeletingBrowserHistory",String.valueOf(value));
    }

    public void setBackgroundModeEnabed(Integer value) throws JSONException{
        payload.put("BackgroundModeEnabled",String.valueOf(value));
        payload.put("EdgeBackgroundModeEnabled",String.valueOf(value));
    }
    public void setMetricsReportingEnabled(Integer value) throws JSONException{
        payload.put("MetricsReportingEnabled",String.valueOf(value));
        payload.put("EdgeMetricsReportingEnabled",String.valueOf(value));
    }

    public void setSearchSuggestEnabled(Integer value) throws JSONException{
        payload.put("SearchSuggestEnabled",String.valueOf(value));
        payload.put("EdgeSearchSuggestEnabled",String.valueOf(value));
    }

    /**
     * Passes the object built by the setters to the inherited setPayloadContent(JSONObject).
     */
    public void setPayloadContent() throws JSONException{
        setPayloadContent(payload);
    }
}
