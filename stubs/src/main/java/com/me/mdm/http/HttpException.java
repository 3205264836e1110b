// Stand-in for the host framework's HTTP error of the REST API: an HTTP status and a message.
package com.me.mdm.http;

import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public class HttpException extends APIHTTPException {

    private final String message;

    public HttpException(int httpStatus, String message) {
        super(httpStatus, String.valueOf(httpStatus), new Object[]{message});
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("error_code", String.valueOf(getHttpStatus()));
        json.put("error_description", message);
        return json;
    }
}
