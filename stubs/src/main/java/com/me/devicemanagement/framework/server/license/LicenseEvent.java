// Stand-in for the host framework's licence-change event.
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {

    public final String licenseType;

    public LicenseEvent(String licenseType) {
        this.licenseType = licenseType;
    }
}
