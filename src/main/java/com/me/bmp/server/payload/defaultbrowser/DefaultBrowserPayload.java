/*
 * Builds a one-key JSON payload of type DEFAULT_BROWSER. setDefaultBrowser stores the code as a
 * string under defaultBrowser, and setPayloadContent() then hands the object to CommonPayload.
 */
package com.me.bmp.server.payload.defaultbrowser;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBrowserPayload extends CommonPayload {
    JSONObject payload = new JSONObject();

    public DefaultBrowserPayload() {
    }

    public DefaultBrowserPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName)
            throws JSONException {
        super(payloadVersion, "DEFAULT_BROWSER", payloadIdentifier, payloadDisplayName);
    }

    public void setDefaultBrowser(Integer value) throws JSONException {
        // A null argument is stored as the text "null".
        payload.put("defaultBrowser", String.valueOf(value));
    }

    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }
}
