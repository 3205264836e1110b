// Stand-in for the framework's HTTP response holder. When the server cannot be reached the
// response has status 200, no headers and the body {"ERROR_CODE":80007}.
package com.me.devicemanagement.framework.server.httpclient;

import java.util.List;
import java.util.Map;

public class DMHttpResponse {
    public int status;
    public String responseBodyAsString;
    public Map<String, List<String>> responseHeaders;
}
