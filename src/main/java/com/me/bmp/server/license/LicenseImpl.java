/*
 * Abstract BSP license base over the on-premise license. Subclasses supply the computer-count and
 * limit checks, while the free-edition hooks default to false or do nothing.
 */
package com.me.bmp.server.license;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class LicenseImpl extends
		com.me.devicemanagement.onpremise.server.license.LicenseImpl 
{

	/**
	 * Callers treat the result as either "unlimited" or an integer string that they parse.
	 */
	public abstract String getNoOfComputersManaged();
		
	public abstract boolean isComputerLicenseReached(int type);
	
	public boolean isLicenseExpiryMsgRequired() {
		return false;
	}

	public abstract  boolean isComputerLicenseLimitExceed(int managedDevicesSize);
	
	public void setFreeEditionConfiguredStatus() {
		
	}
	public abstract boolean isBSPLicenseLimitReached();

	public boolean isClearedDetailsForFreeEdition(HttpServletRequest request) {
		return false;
	}

	public boolean isFreeEditionForwardRequired() {
		return false;
	}

	public abstract boolean isCleardDetailsForFreeEdition(JSONObject requestJSON);
	
}
