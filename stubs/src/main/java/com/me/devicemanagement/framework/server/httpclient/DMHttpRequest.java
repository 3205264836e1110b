// Stand-in for the framework's HTTP request holder (see SyMUtil.executeDMHttpRequest).
package com.me.devicemanagement.framework.server.httpclient;

public class DMHttpRequest {
    public String url;
    public String method;
}
