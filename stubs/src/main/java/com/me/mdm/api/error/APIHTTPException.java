// Stand-in for the host framework's API error exception: an error code (with its status and description from
// APIErrorUtil), or an explicit HTTP status.
package com.me.mdm.api.error;

import org.json.JSONObject;

public class APIHTTPException extends RuntimeException {

    private final String errorCode;
    private final Object[] args;
    private final int httpStatus;

    public APIHTTPException(String errorCode, Object... args) {
        this(APIErrorUtil.getInstance().getHttpStatusCode(errorCode), errorCode, args);
    }

    public APIHTTPException(int httpStatus, String errorCode, Object[] args) {
        super(errorCode);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("error_code", errorCode);
        json.put("error_description", APIErrorUtil.getInstance().getLocalizedErrorString(errorCode, null, args));
        return json;
    }

    @Override
    public String getMessage() {
        return APIErrorUtil.getInstance().getLocalizedErrorString(errorCode, null, args);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
