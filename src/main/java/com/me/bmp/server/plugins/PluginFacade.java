/*
 * Summarizes the plugin inventory of one customer's managed computers. A single query joins
 * plugin-to-device rows to managed computers and their resources, and keeps the managed ones of
 * the requested customer. The rows are then reduced to three distinct counts.
 */
package com.me.bmp.server.plugins;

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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Plugin summary over the managed devices of the request's customer
 * (msg_header.filters.customer_id).
 */
public class PluginFacade {

    /** Distinct installed plugins, those of them reported unsigned, and the devices that have any. */
    public Object getPluginsSummary(JSONObject message) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
        query.addJoin(new Join("ResourceToPluginRel", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ResourceToPluginRel", "*"));
        // optLong yields 0 when customer_id is absent; msg_header and filters must exist, or
        // getJSONObject throws.
        Long customerId = message.getJSONObject("msg_header").getJSONObject("filters").optLong("customer_id");
        query.setCriteria(BMPCriteria.getManagedCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        // The sets count each plugin and device once, however many rows mention it: plugin 7
        // unsigned on device 1 and also on device 2 gives total 1, unsigned 1, devices 2.
        Set<Object> plugins = new HashSet<>();
        Set<Object> unsigned = new HashSet<>();
        Set<Object> devices = new HashSet<>();
        // An empty result skips getRows and yields all-zero counts.
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("ResourceToPluginRel");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                plugins.add(row.get("INSTALLED_PLUGIN_ID"));
                devices.add(row.get("MANAGED_RESOURCE_ID"));
                // A plugin counts as unsigned when any of its rows has SIGNATURE exactly
                // "Unsigned"; the comparison is case-sensitive.
                if ("Unsigned".equals(row.get("SIGNATURE"))) {
                    unsigned.add(row.get("INSTALLED_PLUGIN_ID"));
                }
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("total_plugins", plugins.size());
        summary.put("unsigned_plugins", unsigned.size());
        summary.put("devices_with_plugins", devices.size());
        return summary;
    }
}
