// Stand-in for the framework's usage tracker: records each counter in METrackParams and logs it.
package com.me.devicemanagement.onpremise.server.metrack;

import com.me.devicemanagement.framework.server.util.StandInSql;

import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackerUtil {
    private static final Logger LOGGER = Logger.getLogger(METrackerUtil.class.getName());

    /** Adds delta to the counter named key; a failure is only logged. */
    public static synchronized void incrementMETrackParams(String key, int delta) {
        LOGGER.log(Level.INFO, "Usage tracker {0} += {1}", new Object[]{key, delta});
        try {
            StandInSql.update("MERGE INTO METrackParams t USING (VALUES (CAST(? AS VARCHAR(250)), CAST(? AS BIGINT))) v(K, D)"
                    + " ON t.PARAM_NAME = v.K WHEN MATCHED THEN UPDATE SET PARAM_VALUE = t.PARAM_VALUE + v.D"
                    + " WHEN NOT MATCHED THEN INSERT (PARAM_NAME, PARAM_VALUE) VALUES (v.K, v.D)", key, (long) delta);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot record usage tracker " + key, ex);
        }
    }

    /** Sets the tracker named key to the number value; a failure is only logged. */
    public static synchronized void addOrUpdateMETrackParams(String key, String value) {
        LOGGER.log(Level.INFO, "Usage tracker {0} = {1}", new Object[]{key, value});
        try {
            StandInSql.update("MERGE INTO METrackParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", key, Long.parseLong(value));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot record usage tracker " + key, ex);
        }
    }
}
