/*
 * Counts each successful login by adding one to the SuccessfulLoginCount usage-tracker parameter.
 */
package com.me.bmp.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

/**
 * Usage-tracker records of the product.
 */
public class METrackerFacade {

    public void updateSuccessfullLoginDetails() {
        METrackerUtil.incrementMETrackParams("SuccessfulLoginCount", 1);
    }
}
