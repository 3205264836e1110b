// Stand-in for the framework's API error exception (unchecked), carrying an error code.
package com.me.mdm.api.error;

import org.json.JSONObject;

public class APIHTTPException extends RuntimeException {

    private final String errorCode;

    public APIHTTPException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public JSONObject toJSONObject() {
        return new JSONObject().put("error_code", errorCode).put("error_description", errorCode);
    }
}
