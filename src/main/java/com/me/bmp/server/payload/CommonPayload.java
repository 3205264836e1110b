package com.me.bmp.server.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the policy payload builders. The payload JSON carries the payload's type, version,
 * identifier and display name; its settings sit in an object under the key that equals the type,
 * the same slot that a builder may also fill directly through getPayloadJSON().
 */
public class CommonPayload {

    private final JSONObject payloadJSON = new JSONObject();

    public CommonPayload() {
    }

    public CommonPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName)
            throws JSONException {
        payloadJSON.put("PayloadVersion", payloadVersion);
        payloadJSON.put("PayloadType", payloadType);
        payloadJSON.put("PayloadIdentifier", payloadIdentifier);
        payloadJSON.put("PayloadDisplayName", payloadDisplayName);
    }

    public JSONObject getPayloadJSON() {
        return payloadJSON;
    }

    /**
     * Adds the given settings to the content slot, keeping what is already there, so a builder that
     * filled the slot directly does not lose it. Without a type the slot is "PayloadContent".
     */
    public void setPayloadContent(JSONObject content) throws JSONException {
        String slot = payloadJSON.optString("PayloadType", "PayloadContent");
        JSONObject current = payloadJSON.optJSONObject(slot);
        if (current == null) {
            current = new JSONObject();
            payloadJSON.put(slot, current);
        }
        for (String key : content.keySet()) {
            current.put(key, content.get(key));
        }
    }
}
