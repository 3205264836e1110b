/*
 * Keeps the database records of profiles deployed to computers. It tracks which collections belong
 * to a profile and drops the queued commands of those collections. It deletes recent-profile rows
 * and recounts how many recent profiles each computer has. The public methods that reach the
 * database log failures as warnings instead of throwing, and they return early on null input. The
 * single instance holds no data of its own; everything lives in the tables it reads and writes.
 */
package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.command.BMPCommandRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bookkeeping of profiles on computers: the collections (versions) of each profile
 * (ProfileToCollection), their queued commands, the computers' recent profiles and their profile
 * summary.
 */
public class BMPProfileAssociateHandler {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    /**
     * Created on the first call to getInstance, which is synchronized so that concurrent first
     * calls share one instance.
     */
    private static BMPProfileAssociateHandler instance = null;

    public static synchronized BMPProfileAssociateHandler getInstance() {
        if (instance == null) {
            instance = new BMPProfileAssociateHandler();
        }
        return instance;
    }

    /**
     * Drops the queued commands whose type starts with commandPrefix ("Install", "Remove") for
     * every collection of each profile in profileCollnMap (profile id to its current collection);
     * with keepCurrentCollection the current collection's commands stay. The current collection is
     * recorded as one of its profile's collections first. A failure is logged.
     */
    public void removeCollectionCommandsForSameProfile(List resourceList, Map<Long, Long> profileCollnMap, boolean keepCurrentCollection, String commandPrefix) {
        // A null map does nothing; an empty map loops zero times.
        if (profileCollnMap == null) {
            return;
        }
        try {
            for (Map.Entry<Long, Long> entry : profileCollnMap.entrySet()) {
                // Recording the current collection first means getProfileCollections always
                // includes it, so with keepCurrentCollection false its commands are dropped too.
                addProfileCollection(entry.getKey(), entry.getValue());
                List<Long> collections = getProfileCollections(entry.getKey());
                if (keepCurrentCollection) {
                    // entry.getValue() is a Long, so List.remove(Object) removes that element
                    // rather than an index.
                    collections.remove(entry.getValue());
                }
                List commandIds = new ArrayList();
                // With no collections left, the query is skipped, but the empty id list still goes
                // to both repository calls.
                if (!collections.isEmpty()) {
                    DataObject commands = DataAccess.get("BMPCommand", new Criteria(Column.getColumn("BMPCommand", "COLLECTION_ID"), collections.toArray(), QueryConstants.IN));
                    for (Iterator it = commands.getRows("BMPCommand"); it.hasNext();) {
                        Row row = (Row) it.next();
                        // A prefix match: any command type that begins with commandPrefix counts.
                        if (((String) row.get("COMMAND_TYPE")).startsWith(commandPrefix)) {
                            commandIds.add(row.get("COMMAND_ID"));
                        }
                    }
                }
                // Both calls receive the same ids, resources and argument 1: the cache first, then
                // the stored commands.
                BMPCommandRepository.getInstance().clearCommandsFromCacheForResources(commandIds, resourceList, 1);
                BMPCommandRepository.getInstance().deleteResourcesCommands(commandIds, resourceList, 1);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot drop the " + commandPrefix + " commands of " + profileCollnMap, ex);
        }
    }

    /**
     * Drops the queued install commands of every collection of the profiles being removed.
     */
    public void removeInstallProfileCommand(List resourceList, Map<Long, Long> profileCollnMap) {
        // keepCurrentCollection is false, so the current collection's install commands go as well.
        removeCollectionCommandsForSameProfile(resourceList, profileCollnMap, false, "Install");
    }

    /**
     * Deletes the computers' recent-profile rows of the collection's profile. A failure is logged.
     */
    public void deleteRecentProfileForResourceListCollection(List resourceList, Long collectionId) {
        if (resourceList == null || resourceList.isEmpty()) {
            return;
        }
        try {
            // The collection's profile id is read from ProfileToCollection; with no matching row
            // there is no profile and nothing is deleted.
            Object profileId = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL))
                    .getValue("ProfileToCollection", "PROFILE_ID", null);
            if (profileId != null) {
                // Deletes only the rows that match both a listed resource and that profile.
                DataAccess.delete("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("RecentProfileForResource", "PROFILE_ID"), profileId, QueryConstants.EQUAL)));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot delete the recent profile of collection " + collectionId, ex);
        }
    }

    /**
     * Recounts each computer's recent profiles into ResourceToProfileSummary. A failure is logged.
     */
    public void updateDeviceProfileSummary(List resourceList) {
        if (resourceList == null) {
            return;
        }
        try {
            for (Object resourceId : resourceList) {
                // A full recount of rows, so calling this again gives the same value instead of
                // adding to it.
                int count = DataAccess.get("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).size("RecentProfileForResource");
                DataObject summary = DataAccess.get("ResourceToProfileSummary", new Criteria(Column.getColumn("ResourceToProfileSummary", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                Row row = summary.getRow("ResourceToProfileSummary");
                // No summary row yet means an insert; otherwise the existing row is updated.
                boolean isNew = row == null;
                if (isNew) {
                    row = new Row("ResourceToProfileSummary");
                    row.set("RESOURCE_ID", resourceId);
                }
                row.set("PROFILE_COUNT", count);
                row.set("UPDATED_TIME", System.currentTimeMillis());
                if (isNew) {
                    summary.addRow(row);
                } else {
                    summary.updateRow(row);
                }
                // Each resource is saved on its own, so a failure partway leaves earlier resources
                // updated and the rest untouched.
                DataAccess.update(summary);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot update the profile summary of " + resourceList, ex);
        }
    }

    private void addProfileCollection(Long profileId, Long collectionId) throws DataAccessException {
        // Looked up by collection only, so a collection already tied to any profile is never added
        // twice or moved.
        DataObject dO = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        if (dO.isEmpty()) {
            Row row = new Row("ProfileToCollection");
            row.set("PROFILE_ID", profileId);
            row.set("COLLECTION_ID", collectionId);
            dO.addRow(row);
            DataAccess.add(dO);
        }
    }

    /**
     * Includes the collection just recorded by addProfileCollection.
     */
    private List<Long> getProfileCollections(Long profileId) throws DataAccessException {
        List<Long> collections = new ArrayList<Long>();
        DataObject dO = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        for (Iterator it = dO.getRows("ProfileToCollection"); it.hasNext();) {
            collections.add((Long) ((Row) it.next()).get("COLLECTION_ID"));
        }
        return collections;
    }
}
