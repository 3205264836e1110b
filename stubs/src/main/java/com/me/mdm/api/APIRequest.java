// Stand-in for the framework's API request: what the dispatcher servlet hands each
// ApiRequestHandler. Path ids, query parameters, the JSON body (top-level keys upper-cased, as the
// server reads them) and the raw body bytes.
package com.me.mdm.api;

import org.json.JSONObject;

public class APIRequest {
    private final JSONObject resourceIdentifier;
    private final JSONObject filters;
    private final JSONObject body;
    private final byte[] rawBody;

    public APIRequest(JSONObject resourceIdentifier, JSONObject filters, JSONObject body, byte[] rawBody) {
        this.resourceIdentifier = resourceIdentifier;
        this.filters = filters;
        this.body = body;
        this.rawBody = rawBody;
    }

    /** A fresh copy on each call: {"msg_header":{"resource_identifier":{},"filters":{}},"msg_body":{}}. */
    public JSONObject toJSONObject() {
        JSONObject header = new JSONObject();
        header.put("resource_identifier", new JSONObject(resourceIdentifier.toString()));
        header.put("filters", new JSONObject(filters.toString()));
        JSONObject json = new JSONObject();
        json.put("msg_header", header);
        json.put("msg_body", new JSONObject(body.toString()));
        return json;
    }

    /** The body as sent, a byte[] (null without a body). */
    public Object getRequestBody() {
        return rawBody;
    }
}
