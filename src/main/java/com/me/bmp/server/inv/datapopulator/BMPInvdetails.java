package com.me.bmp.server.inv.datapopulator;

import org.json.JSONObject;

/**
 * The data handed to a section implementation: RESOURCE_ID, UserName and the section's value
 * as the agent sent it (response_data: an array, an object or a string).
 */
public class BMPInvdetails {

    private final JSONObject details;

    public BMPInvdetails(JSONObject details) {
        this.details = details;
    }

    public Long getResourceId() {
        return details.getLong("RESOURCE_ID");
    }

    public String getUserName() {
        return details.getString("UserName");
    }

    public Object getResponseData() {
        return details.get("response_data");
    }
}
