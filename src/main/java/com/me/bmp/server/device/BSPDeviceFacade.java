package com.me.bmp.server.device;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.ds.query.QueryConstants;

/**
 * Time windows of the computer filters ("not contacted", "not scanned").
 */
public class BSPDeviceFacade {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The window for a period of days: "N" is longer than N days ago (one bound, LESS_THAN); "N-M"
     * is between M and N days ago (two bounds, BETWEEN, toDate the earlier one). Result:
     * {"second": 0|1, "comparator": c, "interval": {"toDate": Long, "fromDate": Long}}.
     *
     * @throws JSONException for a period of another form
     */
    public JSONObject getInBetweenTime(String period) throws JSONException {
        if (period == null || !period.trim().matches("\\d+(-\\d+)?")) {
            throw new JSONException("Invalid period: " + period);
        }
        String[] days = period.trim().split("-");
        long now = System.currentTimeMillis();
        JSONObject interval = new JSONObject();
        JSONObject result = new JSONObject();
        if (days.length == 1) {
            interval.put("toDate", Long.valueOf(now - Long.parseLong(days[0]) * DAY));
            interval.put("fromDate", Long.valueOf(now));
            result.put("second", 0).put("comparator", QueryConstants.LESS_THAN);
        } else {
            long a = Long.parseLong(days[0]), b = Long.parseLong(days[1]);
            interval.put("toDate", Long.valueOf(now - Math.max(a, b) * DAY));
            interval.put("fromDate", Long.valueOf(now - Math.min(a, b) * DAY));
            result.put("second", 1).put("comparator", QueryConstants.BETWEEN);
        }
        return result.put("interval", interval);
    }
}
