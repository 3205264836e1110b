/*
 * Collects Edge per-URL content policies for a payload of type CHROMIUM_EDGE_CONTENT_URL_POLICY.
 * These cover allow and block lists for cookies, images, JavaScript, keygen, notifications,
 * plugins and popups, plus allow lists for audio and video capture. Each setter takes a Long and
 * stores its decimal text under one Edge key in the shared payload field. setPayloadContent passes
 * that field to the parent's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeURLSpecificContentPayload extends CommonPayload {
     /**
      * A key appears only if its setter was called, and calling a setter twice keeps the second
      * value.
      */
     JSONObject payload = new JSONObject();
    public ChromiumEdgeURLSpecificContentPayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROMIUM_EDGE_CONTENT_URL_POLICY", payLoadIdentifier, payLoadDisplayName);
        
    }
    
    /**
     * The Long goes through String.valueOf(Object), so 7L is stored as "7" and null as the text
     * "null". Every setter below converts the same way.
     */
    public void setAudioCaptureAllowedUrls(Long AudioCaptureAllowedUrls) throws JSONException{ 
        payload.put("EdgeAudioCaptureAllowedUrls", String.valueOf(AudioCaptureAllowedUrls));
    }
    
    public void setCookiesAllowedForUrls(Long CookiesAllowedForUrls) throws JSONException{ 
        payload.put("EdgeCookiesAllowedForUrls", String.valueOf(CookiesAllowedForUrls));
    }
    public void setCookiesBlockedForUrls(Long CookiesBlockedForUrls) throws JSONException{ 
        payload.put("EdgeCookiesBlockedForUrls", String.valueOf(CookiesBlockedForUrls));
    }
    public void setCookiesSessionOnlyForUrls(Long CookiesSessionOnlyForUrls) throws JSONException{ 
        payload.put("EdgeCookiesSessionOnlyForUrls", String.valueOf(CookiesSessionOnlyForUrls));
    }
    public void setImagesAllowedForUrls(Long ImagesAllowedForUrls) throws JSONException{ 
        payload.put("EdgeImagesAllowedForUrls", String.valueOf(ImagesAllowedForUrls));
    }
    public void setImagesBlockedForUrls(Long ImagesBlockedForUrls) throws JSONException{ 
        payload.put("EdgeImagesBlockedForUrls", String.valueOf(ImagesBlockedForUrls));
    }
    public void setJavaScriptAllowedForUrls(Long JavaScriptAllowedForUrls) throws JSONException{ 
        payload.put("EdgeJavaScriptAllowedForUrls", String.valueOf(JavaScriptAllowedForUrls));
    }
    public void setJavaScriptBlockedForUrls(Long JavaScriptBlockedForUrls) throws JSONException{ 
        payload.put("EdgeJavaScriptBlockedForUrls", String.valueOf(JavaScriptBlockedForUrls));
    }
    /**
     * The method name is spelled Allwed, but the key written is EdgeKeygenAllowedForUrls, matching
     * the other Allowed keys.
     */
    public void setKeygenAllwedForUrls(Long KeygenAllwedForUrls) throws JSONException{ 
        payload.put("EdgeKeygenAllowedForUrls", String.valueOf(KeygenAllwedForUrls));
    }
    public void setKeygenBlockedForUrls(Long KeygenBlockedForUrls) throws JSONException{ 
        payload.put("EdgeKeygenBlockedForUrls", String.valueOf(KeygenBlockedForUrls));
    }
    public void setNotificationsAllowedForUrls(Long NotificationsAllowedForUrls) throws JSONException{ 
        payload.put("EdgeNotificationsAllowedForUrls", String.valueOf(NotificationsAllowedForUrls));
    }
    public void setNotificationsBlockedForUrls(Long NotificationsBlockedForUrls) throws JSONException{ 
        payload.put("EdgeNotificationsBlockedForUrls", String.valueOf(NotificationsBlockedForUrls));
    }
    public void setPluginsAllowedForUrls(Long PluginsAllowedForUrls) throws JSONException{ 
        payload.put("EdgePluginsAllowedForUrls", String.valueOf(PluginsAllowedForUrls));
    }
    public void setPluginsBlockedForUrls(Long PluginsBlockedForUrls) throws JSONException{ 
        payload.put("EdgePluginsBlockedForUrls", String.valueOf(PluginsBlockedForUrls));
    }
     public void setPopupsAllowedForUrls(Long PopupsAllowedForUrls) throws JSONException{ 
        payload.put("EdgePopupsAllowedForUrls", String.valueOf(PopupsAllowedForUrls));
    }
    public void setPopupsBlockedForUrls(Long PopupsBlockedForUrls) throws JSONException{ 
        payload.put("EdgePopupsBlockedForUrls", String.valueOf(PopupsBlockedForUrls));
    }
    /**
     * Audio and video capture each have only an allow-list setter here, with no blocked
     * counterpart.
     */
    public void setVideoCaptureAllowedUrls(Long VideoCaptureAllowedUrls) throws JSONException{ 
        payload.put("EdgeVideoCaptureAllowedUrls", String.valueOf(VideoCaptureAllowedUrls));
    }
    /**
     * Call this after the setters, so the field passed to the parent already holds every key set
     * so far.
     */
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
