// Stand-in for the on-premise licence: it answers the unpaid state, the free edition (type "F") with 25
// computers. Nothing in the program grants more.
package com.me.devicemanagement.onpremise.server.license;

public abstract class LicenseImpl {

    private static final String licenseType = "F";
    private static final String noOfComputers = "25";

    public String getLicenseType() {
        return licenseType;
    }

    /** The number of computers the licence allows, as text. */
    public String getNoOfComputers() {
        return noOfComputers;
    }
}
