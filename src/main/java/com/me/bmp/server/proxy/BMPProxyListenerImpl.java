package com.me.bmp.server.proxy;

import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredListener;

/**
 * Listener of the server's proxy configuration.
 */
public class BMPProxyListenerImpl implements ProxyConfiguredListener {
}
