/*
 * Builds the summary of the last scheduled scan for the current customer. One query joins managed
 * computers to their resource and, by left join, to their scan status. The code then counts the
 * devices, and separately counts those whose last successful scan is at or after the run time. A
 * schedule that has never run gives only status yet_to_run.
 */
package com.me.bmp.server.inv.scan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Inventory scan results of the current customer's managed devices.
 */
public class ScanHandler {

    /**
     * Summary of the last scheduled scan (lastScheduleStatus: last_execution_time and
     * last_execution_status of the scan scheduler): the run's time and status, the managed
     * devices, and how many of them have sent a successful scan since that run.
     */
    public Object getLastScanSummary(JSONObject lastScheduleStatus) throws Exception {
        JSONObject summary = new JSONObject();
        if (!lastScheduleStatus.has("last_execution_time")) {
            summary.put("status", "yet_to_run");
            return summary;
        }
        long runTime = lastScheduleStatus.getLong("last_execution_time");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // A left join keeps computers that have no scan status row, so they count as devices but
        // never as scanned.
        query.addJoin(new Join("ManagedComputer", "BSPInvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
        query.addSelectColumn(Column.getColumn("BSPInvClientScanStatus", "*"));
        // Managed devices of the current customer only.
        query.setCriteria(BMPCriteria.getManagedCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        int devices = 0;
        int scanned = 0;
        if (!dataObject.isEmpty()) {
            // Counts rows by advancing the iterator in the loop's update step; the row itself is
            // not read.
            for (Iterator it = dataObject.getRows("ManagedComputer"); it.hasNext(); it.next()) {
                devices++;
            }
            for (Iterator it = dataObject.getRows("BSPInvClientScanStatus"); it.hasNext(); ) {
                Object lastScan = ((Row) it.next()).get("LAST_SUCCESSFUL_SCAN");
                // A scan at exactly the run time counts: with a run at 1000, LAST_SUCCESSFUL_SCAN
                // 1000 counts, while 999 or null does not.
                if (lastScan != null && ((Number) lastScan).longValue() >= runTime) {
                    scanned++;
                }
            }
        }
        summary.put("last_scan_time", runTime);
        // opt gives null when the scheduler sent no status, and putting null leaves status out of
        // the summary.
        summary.put("status", lastScheduleStatus.opt("last_execution_status"));
        summary.put("total_devices", devices);
        summary.put("scanned_devices", scanned);
        // With 5 devices and 3 scanned this gives 2 yet to scan; an empty result gives 0 for all
        // three counts.
        summary.put("yet_to_scan_devices", devices - scanned);
        return summary;
    }
}
