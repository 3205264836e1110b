// Stand-in for the framework's collection status store: the status of a profile collection on each computer (CollnToResources).
package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

public class MDMCollectionStatusUpdate {

    private static MDMCollectionStatusUpdate instance = null;

    public static synchronized MDMCollectionStatusUpdate getInstance() {
        if (instance == null) {
            instance = new MDMCollectionStatusUpdate();
        }
        return instance;
    }

    /** Sets status and remarks of the collection on each computer, adding the rows that are missing. */
    public void updateCollnToResourcesRow(List resourceList, Long collectionId, int status, String remarks) throws DataAccessException {
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        DataObject dO = DataAccess.get("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)));
        for (Object resourceId : resourceList) {
            Row row = new Row("CollnToResources");
            row.set("COLLECTION_ID", collectionId);
            row.set("RESOURCE_ID", resourceId);
            boolean isNew = dO.getRow("CollnToResources", row) == null;
            row.set("STATUS", status);
            row.set("REMARKS", remarks);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            if (isNew) {
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
        }
        DataAccess.update(dO);
    }
}
