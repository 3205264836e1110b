// Stand-in for the host framework's licence-change listener.
package com.me.devicemanagement.framework.server.license;

public interface LicenseListener {

    void licenseChanged(LicenseEvent licenseEvent);
}
