// Stand-in for the on-premise listener of proxy-configuration changes.
package com.me.devicemanagement.onpremise.server.common;

public interface ProxyConfiguredListener {
}
