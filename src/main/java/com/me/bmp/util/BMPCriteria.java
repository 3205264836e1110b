package com.me.bmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria shared by the inventory queries.
 */
public class BMPCriteria {

    /** The computer is managed: ManagedComputer.MANAGED_STATUS is 61. A new Criteria each call. */
    public static Criteria getManagedCriteria() {
        return new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
    }

    /**
     * Leaves out the product's own agent extensions: their store ids (ExtensionDetails.ID) are the
     * comma-separated setting bmp.agent.extension.ids; with none set nothing is left out.
     */
    public static Criteria getBSPExtensionExcludeCriteria() {
        String ids = System.getProperty("bmp.agent.extension.ids", "").trim();
        return new Criteria(Column.getColumn("ExtensionDetails", "ID"), ids.isEmpty() ? new String[0] : ids.split("\\s*,\\s*"), QueryConstants.NOT_IN);
    }
}
