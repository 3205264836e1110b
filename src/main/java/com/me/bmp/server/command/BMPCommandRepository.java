package com.me.bmp.server.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.BMPCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agents' command queue and the computers it serves.
 */
public class BMPCommandRepository {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    private static BMPCommandRepository instance = null;

    /** Queued command UUIDs per computer, as last read from BMPResourceToCommand. */
    private final Map<Long, List<String>> commandCache = new ConcurrentHashMap<Long, List<String>>();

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
        return getManagedResourceList(null);
    }

    /**
     * Ids (Long) of the managed computers of one customer (all customers for null) that have the
     * add-on. A failure is logged and gives an empty list.
     */
    public List getManagedResourceList(Long customerId) {
        List resourceIds = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
            sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            Criteria criteria = BMPCriteria.getManagedCriteria();
            if (customerId != null) {
                sq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            sq.setCriteria(criteria);
            DataObject dO = DataAccess.get(sq);
            for (Iterator it = dO.getRows("ManagedResourceBsp"); it.hasNext();) {
                resourceIds.add(((Row) it.next()).get("MANAGED_RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the managed computers", ex);
        }
        return resourceIds;
    }

    /**
     * Ids (Long) of the commands "commandName;Collection=id", one for each collection, created
     * when missing. A failure is logged and gives the ids found so far.
     */
    public List getCollectionIdsCommandList(List collectionIds, String commandName) {
        List commandIds = new ArrayList();
        try {
            for (Object collectionId : collectionIds) {
                commandIds.add(getCommandId(commandName + ";Collection=" + collectionId, commandName, (Long) collectionId));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the commands " + commandName + " of " + collectionIds, ex);
        }
        return commandIds;
    }

    /**
     * Id of the command with this UUID; a BMPCommand row is added when there is none.
     */
    public Long getCommandId(String commandUUID, String commandType, Long collectionId) throws DataAccessException {
        Criteria uuidCriteria = new Criteria(Column.getColumn("BMPCommand", "COMMAND_UUID"), commandUUID, QueryConstants.EQUAL);
        DataObject dO = DataAccess.get("BMPCommand", uuidCriteria);
        if (dO.isEmpty()) {
            Row row = new Row("BMPCommand");
            row.set("COMMAND_UUID", commandUUID);
            row.set("COMMAND_TYPE", commandType);
            row.set("COLLECTION_ID", collectionId);
            dO.addRow(row);
            DataAccess.add(dO);
        }
        return (Long) dO.getFirstValue("BMPCommand", "COMMAND_ID");
    }

    /**
     * Queues each command for each computer; a command already queued for a computer stays as
     * it is. A failure is logged.
     */
    public void assignCommandToDevices(List commandIds, List resourceIds) {
        if (commandIds == null || commandIds.isEmpty() || resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        try {
            DataObject dO = DataAccess.get("BMPResourceToCommand", commandsOfResources(commandIds, resourceIds));
            long now = System.currentTimeMillis();
            for (Object resourceId : resourceIds) {
                for (Object commandId : commandIds) {
                    Row row = new Row("BMPResourceToCommand");
                    row.set("RESOURCE_ID", resourceId);
                    row.set("COMMAND_ID", commandId);
                    if (dO.getRow("BMPResourceToCommand", row) == null) {
                        row.set("ADDED_TIME", now++);
                        dO.addRow(row);
                    }
                }
                commandCache.remove((Long) resourceId);
            }
            DataAccess.update(dO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot queue the commands " + commandIds + " for " + resourceIds, ex);
        }
    }

    /**
     * Takes the commands out of the cached queues of these computers only; the stored queue is
     * left to deleteResourcesCommands. commandRepType names the queue; this server has one (1).
     */
    public void clearCommandsFromCacheForResources(List commandIds, List resourceIds, int commandRepType) {
        if (commandIds == null || commandIds.isEmpty() || resourceIds == null) {
            return;
        }
        try {
            DataObject commands = DataAccess.get("BMPCommand", new Criteria(Column.getColumn("BMPCommand", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN));
            List<String> uuids = new ArrayList<String>();
            for (Iterator it = commands.getRows("BMPCommand"); it.hasNext();) {
                uuids.add((String) ((Row) it.next()).get("COMMAND_UUID"));
            }
            for (Object resourceId : resourceIds) {
                List<String> cached = commandCache.get((Long) resourceId);
                if (cached != null) {
                    cached.removeAll(uuids);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot clear the cached commands " + commandIds, ex);
        }
    }

    /**
     * Deletes the commands from the stored queues of these computers. commandRepType names the
     * queue; this server has one (1).
     */
    public void deleteResourcesCommands(List commandIds, List resourceIds, int commandRepType) {
        if (commandIds == null || commandIds.isEmpty() || resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        try {
            DataAccess.delete("BMPResourceToCommand", commandsOfResources(commandIds, resourceIds));
            for (Object resourceId : resourceIds) {
                commandCache.remove((Long) resourceId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot delete the commands " + commandIds + " of " + resourceIds, ex);
        }
    }

    /**
     * Takes the command with this UUID out of one computer's queue. The device UDID is the
     * resource id as text.
     */
    public void clearCommandFromDevice(String deviceUDID, Long resourceId, String commandUUID) {
        try {
            DataObject command = DataAccess.get("BMPCommand", new Criteria(Column.getColumn("BMPCommand", "COMMAND_UUID"), commandUUID, QueryConstants.EQUAL));
            if (!command.isEmpty()) {
                List commandIds = new ArrayList();
                commandIds.add(command.getFirstValue("BMPCommand", "COMMAND_ID"));
                List resourceIds = new ArrayList();
                resourceIds.add(resourceId);
                deleteResourcesCommands(commandIds, resourceIds, 1);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot clear " + commandUUID + " from device " + deviceUDID, ex);
        }
    }

    /**
     * UUIDs of the commands queued for one computer, oldest first.
     */
    public List<String> getDeviceCommands(Long resourceId) throws DataAccessException {
        List<String> cached = commandCache.get(resourceId);
        if (cached == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BMPResourceToCommand"));
            sq.addJoin(new Join("BMPResourceToCommand", "BMPCommand", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("BMPResourceToCommand", "*"));
            sq.addSelectColumn(Column.getColumn("BMPCommand", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("BMPResourceToCommand", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dO = DataAccess.get(sq);
            List<Row> queued = new ArrayList<Row>();
            for (Iterator it = dO.getRows("BMPResourceToCommand"); it.hasNext();) {
                queued.add((Row) it.next());
            }
            queued.sort((a, b) -> Long.compare((Long) a.get("ADDED_TIME"), (Long) b.get("ADDED_TIME")));
            cached = new CopyOnWriteArrayList<String>();
            for (Row row : queued) {
                cached.add((String) dO.getValue("BMPCommand", "COMMAND_UUID", new Criteria(Column.getColumn("BMPCommand", "COMMAND_ID"), row.get("COMMAND_ID"), QueryConstants.EQUAL)));
            }
            commandCache.put(resourceId, cached);
        }
        return new ArrayList<String>(cached);
    }

    private Criteria commandsOfResources(List commandIds, List resourceIds) {
        return new Criteria(Column.getColumn("BMPResourceToCommand", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("BMPResourceToCommand", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
    }
}
