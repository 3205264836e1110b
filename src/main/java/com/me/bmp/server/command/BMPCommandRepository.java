package com.me.bmp.server.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.BMPCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agents' command queue and the computers it serves.
 */
public class BMPCommandRepository {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    private static BMPCommandRepository instance = null;

    public static synchronized BMPCommandRepository getInstance() {
        if (instance == null) {
            instance = new BMPCommandRepository();
        }
        return instance;
    }

    /**
     * Ids (Long) of the managed computers that have the add-on, of every customer. A failure is
     * logged and gives an empty list.
     */
    public List getManagedResourceList() {
        List resourceIds = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
            sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            sq.setCriteria(BMPCriteria.getManagedCriteria());
            DataObject dO = DataAccess.get(sq);
            for (Iterator it = dO.getRows("ManagedResourceBsp"); it.hasNext();) {
                resourceIds.add(((Row) it.next()).get("MANAGED_RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the managed computers", ex);
        }
        return resourceIds;
    }
}
