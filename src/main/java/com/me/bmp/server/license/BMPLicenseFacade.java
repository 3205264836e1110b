package com.me.bmp.server.license;

/**
 * Hands out the product's licence.
 */
public class BMPLicenseFacade {

    public static LicenseImpl getBMPLicenseImpl() {
        return new BMPLicenseImpl();
    }
}
