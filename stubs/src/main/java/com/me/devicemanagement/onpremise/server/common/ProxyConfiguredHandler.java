// Stand-in for the on-premise registry of proxy-configuration listeners.
package com.me.devicemanagement.onpremise.server.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyConfiguredHandler {

    private static ProxyConfiguredHandler instance;
    private final List<ProxyConfiguredListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ProxyConfiguredHandler getInstance() {
        if (instance == null) {
            instance = new ProxyConfiguredHandler();
        }
        return instance;
    }

    public void addProxyConfiguredListener(ProxyConfiguredListener listener) {
        listeners.add(listener);
    }
}
