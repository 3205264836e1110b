package com.me.bmp.server.license;

import com.me.bmp.server.command.BMPCommandRepository;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONObject;

/**
 * The product's licence: the number of computers the framework licence allows and the checks
 * against it.
 */
public class BMPLicenseImpl extends LicenseImpl {

    @Override
    public String getNoOfComputersManaged() {
        return getNoOfComputers();
    }

    /**
     * True when the given count of managed computers has reached the licensed count.
     */
    @Override
    public boolean isComputerLicenseReached(int managedCount) {
        return managedCount >= Integer.parseInt(getNoOfComputersManaged());
    }

    @Override
    public boolean isComputerLicenseLimitExceed(int managedDevicesSize) {
        return managedDevicesSize > Integer.parseInt(getNoOfComputersManaged());
    }

    @Override
    public boolean isBSPLicenseLimitReached() {
        return isComputerLicenseReached(BMPCommandRepository.getInstance().getManagedResourceList().size());
    }

    /**
     * True once the computers kept for the free edition fit its limit (set by the licence listener).
     */
    @Override
    public boolean isCleardDetailsForFreeEdition(JSONObject requestJSON) {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter("bsp_free_edition_computer_defined"));
    }
}
