// Stand-in for the host framework's API error body: the error JSON of a code.
package com.me.mdm.api.error;

import org.json.JSONObject;

public class APIError {

    private final String errorCode;
    private final Object[] args;

    public APIError(String errorCode, Object... args) {
        this.errorCode = errorCode;
        this.args = args;
    }

    public JSONObject toJSONObject() {
        return new APIHTTPException(errorCode, args).toJSONObject();
    }
}
