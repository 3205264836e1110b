/*
 * Collects Edge sign-in and profile policies for a payload of type
 * CHROMIUM_EDGE_USER_SIGN_IN_POLICY. Setters write into the shared payload field, and
 * setPayloadContent passes that field to the parent's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeUserSignInPayload extends CommonPayload {
    JSONObject payload = new JSONObject();
    public ChromiumEdgeUserSignInPayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROMIUM_EDGE_USER_SIGN_IN_POLICY", payLoadIdentifier, payLoadDisplayName);
        
    }
    
    /**
     * Setter names are shorter than the keys they write: AddPerson goes to
     * EdgeBrowserAddPersonEnabled and GuestMode to EdgeBrowserGuestModeEnabled, so match policies
     * by key. Integer values are stored as decimal text, and null as "null".
     */
    public void setAddPerson(Integer AddPerson) throws JSONException{ 
        payload.put("EdgeBrowserAddPersonEnabled", String.valueOf(AddPerson));
    }
    public void setBrowserSignin(Integer BrowserSignin) throws JSONException{ 
        payload.put("EdgeBrowserSignIn", String.valueOf(BrowserSignin));
    }
    public void setGuestMode(Integer GuestMode) throws JSONException{ 
        payload.put("EdgeBrowserGuestModeEnabled", String.valueOf(GuestMode));
    }
    public void setForceEphemeral(Integer ForceEphemeral) throws JSONException{ 
        payload.put("EdgeForceEphemeralProfiles", String.valueOf(ForceEphemeral));
    }
    /**
     * The sign-in pattern and download directory are stored as given. A null argument removes the
     * key, because org.json's put drops null values.
     */
    public void setSignInPattern(String SignInPattern) throws JSONException{ 
        payload.put("EdgeSignInPattern", SignInPattern);
    }
    public void setDownloadDirectory(String DownloadDirectory) throws JSONException{ 
        payload.put("EdgeDownloadDirectory", DownloadDirectory);
    }
    
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
