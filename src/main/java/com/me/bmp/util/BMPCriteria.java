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
}
