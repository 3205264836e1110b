/*
 * Collects Edge proxy policies for a payload of type CHROMIUM_EDGE_PROXY_POLICY into the shared
 * payload field. setPayloadContent then passes that field to the parent's
 * setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeProxyPayload extends CommonPayload {
    JSONObject payload = new JSONObject();
    public ChromiumEdgeProxyPayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROMIUM_EDGE_PROXY_POLICY", payLoadIdentifier, payLoadDisplayName);
        
    }
    
    public void setMaxConnectionsPerProxy(Integer MaxConnectionsPerProxy) throws JSONException{
        payload.put("EdgeMaxConnectionsPerProxy", String.valueOf(MaxConnectionsPerProxy));
    }
    
    /**
     * The bypass list arrives as a Long, so the key holds that number's decimal text: 42 becomes
     * "42", not a list of hosts.
     */
    public void setProxyBypassList(Long ProxyBypassList) throws JSONException{ 
        payload.put("EdgeProxyBypassList", String.valueOf(ProxyBypassList));
    }
    /**
     * The String setters store their text unchanged. A null argument removes the key, because
     * org.json's put drops null values.
     */
    public void setProxyMode(String ProxyMode) throws JSONException{ 
        payload.put("EdgeProxyMode", ProxyMode);
    }
    public void setProxyPacUrl(String ProxyPacUrl) throws JSONException{ 
        payload.put("EdgeProxyPacUrl", ProxyPacUrl);
    }
    public void setProxyServer(String ProxyServer) throws JSONException{ 
        payload.put("EdgeProxyServer", ProxyServer);
    }
    public void setWPADQuickCheckEnabled(Integer WPADQuickCheckEnabled) throws JSONException{ 
        payload.put("EdgeWPADQuickCheckEnabled", String.valueOf(WPADQuickCheckEnabled));
    }
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
