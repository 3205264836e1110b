/*
 * Marks browser extensions that a computer reports as disabled. The agent message reaches
 * updateDisabledExtension through AbstractMessageProcessor by its method name. For each listed
 * extension, the computer's installed-extension rows are found by joining ResourceToExtensions to
 * ExtensionDetails (matched on Id) and ExtensionGroups (matched on browser type), then set to
 * Disabled and written back. Each extension is looked up and stored on its own, so a failure
 * part-way throws with the earlier extensions already updated.
 */
package com.me.bmp.server.agent.message.extension;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.agent.message.AbstractMessageProcessor;
import com.me.bmp.server.util.BSPUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionMessageProcessor extends AbstractMessageProcessor {

    private Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * DisableExtension: {"RESOURCE_ID": id, "Extensions": [{"Id": extension id, "BrowserType":
     * browser id}, ...]}. The inventory rows of those extensions on the resource get STATUS
     * "Disabled"; an extension not yet in the resource's inventory is only logged.
     */
    public void updateDisabledExtension(JSONObject message) throws Exception {
        // A missing RESOURCE_ID or Extensions array throws before the loop; an entry without Id or
        // BrowserType throws during it.
        Long resourceId = message.getLong("RESOURCE_ID");
        JSONArray extensions = message.getJSONArray("Extensions");
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = extensions.getJSONObject(i);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
            sq.addJoin(new Join("ResourceToExtensions", "ExtensionDetails", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ResourceToExtensions", "InstalledExtensionDetailsInResource", new String[]{"RES_TO_EXTN_ID"}, new String[]{"RES_TO_EXTN_ID"}, Join.INNER_JOIN));
            // Only the installed-detail table is selected, so these are the rows the update below
            // writes back.
            sq.addSelectColumn(Column.getColumn("InstalledExtensionDetailsInResource", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ExtensionDetails", "ID"), extension.getString("Id"), QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"), extension.getLong("BrowserType"), QueryConstants.EQUAL)));
            DataObject dO = BSPUtil.getPersistence().get(sq);
            if (dO.isEmpty()) {
                logger.info("Disabled extension " + extension.getString("Id") + " is not in the inventory of resource " + resourceId);
                continue;
            }
            Iterator rows = dO.getRows("InstalledExtensionDetailsInResource");
            // Every matching row is set, not only the first.
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("STATUS", "Disabled");
                dO.updateRow(row);
            }
            BSPUtil.getPersistence().update(dO);
        }
    }
}
