/*
 * Builds the JSON content of an Edge content-settings payload, writing each option code as a
 * string under an unprefixed key, an Edge-prefixed key, or both. The cookie, pop-up and flash
 * setters translate the code differently for each key, while the rest store it unchanged. Every
 * setter writes into the one payload field, so when two setters share a key, as setAllowFlash and
 * setDefaultPluginSettings do, the later call decides it. setPayloadContent() hands the finished
 * object to CommonPayload.
 */
package com.me.bmp.server.payload.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeContentPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    /**
     * This is the only constructor, so every instance is built with the type EDGE_CONTENT_PAYLOAD.
     */
    public EdgeContentPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName)
            throws JSONException{
        super(payloadVersion, "EDGE_CONTENT_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * AllowFlash is written before the remap, so it keeps the raw code. Only the Edge key sees 0
     * turned into 2, so 0 gives AllowFlash "0" and EdgeDefaultPluginsSetting "2".
     */
    public void setAllowFlash(Integer value) throws JSONException{
        payload.put("AllowFlash", String.valueOf(value));
        if(value==0){
            value=2;
        }
        payload.put("EdgeDefaultPluginsSetting", String.valueOf(value));
    }

    /**
     * Both keys start at "-1", which is kept for any unmatched code. 0 gives Cookies "2" and Edge
     * "1". 2 gives "0" and "2". 1 gives "1" and "4". A null argument throws NullPointerException
     * at the first comparison.
     */
    public void setCookies(Integer value) throws JSONException{
        String val = String.valueOf(-1);
        String valueStr = String.valueOf(-1);
        if(value==0){
            valueStr = String.valueOf(1);
            val = String.valueOf(2);
        }else if(value==2){
            valueStr = String.valueOf(2);
            val = String.valueOf(0);
        }else if(value==1){
            valueStr = String.valueOf(4);
            val = String.valueOf(1);
        }

        payload.put("Cookies",val);
        payload.put("EdgeDefaultCookiesSetting", valueStr);
    }
    /**
     * Any code other than 0 or 1 writes "-1" to both keys. A null argument throws
     * NullPointerException on unboxing.
     */
    public void setAllowPopups(Integer value) throws JSONException{
        //value=1:Allow,value=0:Block
        if(value==0){
            // Block stores the word "No" for the unprefixed key and the code "1" for Edge. Allow
            // pairs "Yes" with "2".
            payload.put("AllowPopups", "No");
            payload.put("EdgeDefaultPopupsSetting", "1");
        }else if(value==1){
            payload.put("AllowPopups", "Yes");
            payload.put("EdgeDefaultPopupsSetting", "2");
        }else{
            payload.put("AllowPopups", "-1");
            payload.put("EdgeDefaultPopupsSetting", "-1");
        }
    }
    public void setAllowFlashClickToRun(Integer value) throws JSONException{
        payload.put("AllowFlashClickToRun",String.valueOf(value));
    }

    public void setAllowClearingBrowsingDataOnExit(Integer value) throws JSONException{
        payload.put("AllowClearingBrowsingDataOnExit",String.valueOf(value));
    }
    /**
     * Both keys receive the identical string, with no translation.
     */
    public void setAllowSearchSuggestionsinAddressBar(Integer value) throws JSONException{
        payload.put("AllowSearchSuggestionsinAddressBar",String.valueOf(value));
        payload.put("EdgeSearchSuggestEnabled",String.valueOf(value));
    }

    /**
     * Passes the accumulated object to the inherited setPayloadContent(JSONObject).
     */
    public void setPayloadContent() throws JSONException{
        setPayloadContent(payload);
    }

    public void setJavaScriptSettings(Integer value) throws JSONException {
        payload.put("EdgeDefaultJavaScriptSetting",String.valueOf(value));
    }

    public void setGeolocationSettings(Integer value) throws JSONException {
        payload.put("EdgeDefaultGeolocationSetting",String.valueOf(value));
    }

    public void setImageSettings(Integer value) throws JSONException {
        payload.put("EdgeDefaultImagesSetting",String.valueOf(value));
    }

    public void setDefaultKeyGen(Integer value) throws JSONException {
        payload.put("EdgeDefaultKeygenSetting",String.valueOf(value));
    }

    public void setNotificationSettings(Integer value) throws JSONException {
        payload.put("EdgeDefaultNotificationsSetting",String.valueOf(value));
    }

    /**
     * Writes the same key as setAllowFlash, so whichever of the two is called later decides
     * EdgeDefaultPluginsSetting.
     */
    public void setDefaultPluginSettings(Integer value) throws JSONException {
        payload.put("EdgeDefaultPluginsSetting",String.valueOf(value));
    }

    public void setDefaultBluetoothGuard(Integer value) throws JSONException {
        payload.put("EdgeDefaultWebBluetoothGuardSetting",String.valueOf(value));
    }

    public void setAudioCapture(Integer value) throws JSONException {
        payload.put("EdgeAudioCaptureAllowed",String.valueOf(value));
    }

    public void setVideoCapture(Integer value) throws JSONException {
        payload.put("EdgeVideoCaptureAllowed",String.valueOf(value));

    }
}
