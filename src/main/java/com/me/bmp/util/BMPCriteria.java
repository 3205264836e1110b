package com.me.bmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria shared by the inventory queries and views.
 */
public class BMPCriteria {

    /**
     * Computers that are managed: ManagedComputer.MANAGED_STATUS = 61.
     */
    public static Criteria getManagedCriteria() {
        return new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
    }
}
