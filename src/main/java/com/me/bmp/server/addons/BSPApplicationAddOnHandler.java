/*
 * Connects the browser-security add-on to the add-on framework by keeping the ManagedResourceBsp
 * table, scheduler tasks, the agent meta JSON file and agent notifications in step with the
 * add-on's status. Enabling (status 1) first refuses when proxy server settings already exist,
 * then marks eligible managed computers in ManagedResourceBsp and enables the add-on's scheduled
 * tasks. Disabling (status 0) sets every ManagedResourceBsp row to installation status 24, logs an
 * event and disables those tasks. Post handling republishes the distribution meta data and, on
 * success, sends an install command to up to 50 agents. Per-resource calls read and write the same
 * table and treat installation status 21 or 22 as applicable, while the component version is read
 * once from a conf file when the class loads and stamped into rows and the meta JSON.
 */
package com.me.bmp.server.addons;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.taskengine.Scheduler;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.license.BMPLicenseFacade;
import com.me.bmp.server.scheduler.SchedulerHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSPApplicationAddOnHandler implements AddOnsApplicationHandler,FreeAddOnsComputerListener {

    public static int bspStalled = 64000;
    private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
    private static final String BSPMETAFILENAME = "bsp-meta.json";
    /**
     * Lazily created single instance; getInstance is synchronized on the class, so concurrent
     * first calls still build only one object.
     */
    private static BSPApplicationAddOnHandler bspAddonOn = null;

    /**
     * Static fields initialise in textual order, so logger is already set when
     * getBSPComponentVersion logs here; moving this line above logger would make that call fail
     * during class loading.
     */
    private static String component_version = BSPApplicationAddOnHandler.getBSPComponentVersion();
    
    public static synchronized BSPApplicationAddOnHandler getInstance() {
        if (bspAddonOn == null) {
            bspAddonOn = new BSPApplicationAddOnHandler();
        }
        return bspAddonOn;
    }

    @Override
    public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
        BSPAddOnFreeComputerHandler.reloadBSPTrialComputerHandler();
        try {
            regenerateBSPMetaJSON();
            if(status == 1 || status == 2){
                Column col = Column.getColumn("METrackParams", "PARAM_NAME");
                Criteria criteria = new Criteria(col, "BSP_ADDON_ENABLE_TIME", QueryConstants.EQUAL);
                DataObject meParamsDO = SyMUtil.getPersistence().get("METrackParams", criteria);
                if(meParamsDO.isEmpty())
                    METrackerUtil.addOrUpdateMETrackParams("BSP_ADDON_ENABLE_TIME", Long.toString(System.currentTimeMillis()));
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " *** Exception for Status changed API call *** #Critical *** ", ex);
            return false;
        }
    }

    @Override
    public boolean addOnEnablePostHandling(int status, JSONObject jsonObject) {
        try {
            if ((status == 1) || (status == 2)) {
                if (status != 2) {
                    jsonObject.put("resource_ids", getManagedResourceIds());
                }
                addOrModifyAddonsForBulkResources(jsonObject);
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred while enabling addon", ex);
            return false;
        }
    }
    
    /**
     * Defaults to bsp-meta.json in the client data directory, but when the BrowserSecurity add-on
     * row exists its META_FILE_PATH, taken relative to the client data parent directory, replaces
     * that path before the file is written.
     */
    public static void regenerateBSPMetaJSON() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AddOns"));
        sq.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
        sq.addSelectColumn(new Column("AddOns", "META_FILE_PATH"));
        sq.setCriteria(new Criteria(new Column("AddOns", "ADD_ON_NAME"), "BrowserSecurity", QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(sq);
        String filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + BSPMETAFILENAME;
        if (dataObject != null && !dataObject.isEmpty()) {
            Row rw = dataObject.getRow("AddOns");
            if(rw != null){
                filepath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + (String) rw.get("META_FILE_PATH");
            }
        }
        regenerateBSPMetaJSON(filepath);
    }

    public static void regenerateBSPMetaJSON(String filepath) throws Exception {
        // Builds a JSON object with component_version and, when a ChecksumValues row matches the
        // archive path, checksum_value. The file is rewritten on every call, so its content is
        // always just these keys.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("component_version", BSPApplicationAddOnHandler.component_version);
        // The lookup path is built with the separator, and getCheckSumDO turns backslashes into
        // forward slashes before matching stored DOWNLOAD_URL values.
        DataObject dO = getCheckSumDO(com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "bsp_component.7z");
        if (!dO.isEmpty()) {
            Row checksumRow;
            checksumRow = dO.getRow("ChecksumValues");
            String checksum = null;
            if (checksumRow != null) {
                checksum = (String) checksumRow.get("CHECKSUM_VAL");
            }
            // With org.json, putting a null value removes the key, so a missing checksum row
            // leaves checksum_value out of the file instead of writing null.
            jsonObject.put("checksum_value", checksum);
        }
        ApiFactoryProvider.getFileAccessAPI().writeFile(filepath, jsonObject.toString().getBytes());
    }

    @Override
    public boolean addOnDisablePostHandling(int status, JSONObject jsonObject) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
            updateQuery.setUpdateColumn("INSTALLATION_STATUS", 24);
            DataAccess.update(updateQuery);

            //Adding BSP disabled event
            addDisableEvent(jsonObject);
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while disabling addon", e);
            return false;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while enabling addon", e);
            return false;
        }
    }

    //Adding BSP enabled event
    public void addEnableEvent(JSONObject jsonObject) throws JSONException {
        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id",50351);
        eventLogJSON.put("customer_id", jsonObject.optLong("customer_id", -1));
        eventLogJSON.put("user_name", DMUserHandler.getDCUser(DMUserHandler.getLoginId()));
        eventLogJSON.put("remarks", "dc.admin.addon.bsp.auditlog.msg_for_bsp_enable");
        eventLogJSON.put("remarks_args", jsonObject.get("add_on_name")+" enabled");
        eventLogJSON.put("update_time", System.currentTimeMillis());
        BMPEventLogHandler.getInstance().BMPEventLogEntry(eventLogJSON);
    }

    //Adding BSP disabled event
    public void addDisableEvent(JSONObject jsonObject) throws JSONException {
        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id",50352);
        eventLogJSON.put("customer_id", jsonObject.optLong("customer_id", -1));
        eventLogJSON.put("user_name", DMUserHandler.getDCUser(DMUserHandler.getLoginId()));
        eventLogJSON.put("remarks", "dc.admin.addon.bsp.auditlog.msg_for_bsp_disable");
        eventLogJSON.put("remarks_args", jsonObject.get("add_on_name")+" disabled");
        eventLogJSON.put("update_time", System.currentTimeMillis());
        BMPEventLogHandler.getInstance().BMPEventLogEntry(eventLogJSON);
    }

    @Override
    public void addOnStallPostHandling(JSONObject jsonObject) {
    }

    @Override
    public boolean addOnPreHandling(int status, JSONObject jsonObject) {
        boolean state = true;
        if (status == 1) {
            Properties props = null;
            try {
                // Any exception from the settings lookup or the enable path is reported as a proxy
                // lookup error and returns false, without the exception being logged.
                props =  SolutionUtil.getInstance().getServerSettings("BrowserSecurityPlus");
                if (props != null && !props.isEmpty()) {
                    jsonObject.put("error", "already integrated by proxy model.contact support");
                    state = false;
                } else if (addOnEnablePostHandling(status, jsonObject)) {
                    if (!enableOrDisableBSPRelatedSchedulers(true)) {
                        state = false;
                    }
                } else {
                    state = false;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "There is a error in getting the proxy server details");
                state = false;
            }
        }

        if (status == 0) {
            // Schedulers are disabled only after the rows have been set to 24; if that update
            // fails, the schedulers are left as they were.
            if (addOnDisablePostHandling(status, jsonObject)) {
                if (!enableOrDisableBSPRelatedSchedulers(false)) {
                    state = false;
                }
            } else {
                state = false;
            }
        }
        return state;
    }

    @Override
    public boolean addOnPostHandling(int status, JSONObject jsonObject) {
        if(status == 2) {
            try {
                SoMUtil.getInstance().generateComputerXMLsForFreeAddons();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "error while regenerating the addon files in the server", e);
            }
        }
        boolean dsMetaUpdateStatus = updatedDSMetaDataFiles(status, jsonObject);
        if(dsMetaUpdateStatus) {
            try {
                notifyAgentInstallation();
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "error while notifying the bsp addon to be installed in agent", e);
            }
        }
        return dsMetaUpdateStatus;
    }

    @Override
    public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
    }

    @Override
    public void addOnPostHandlingRevert(int staus, final JSONObject jsonObject) {
    }

    /**
     * Marks the eligible resources listed in "resource_ids" for BSP installation.
     */
    @Override
    public void addOrModifyAddonsForBulkResources(final JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("resource_ids");
            DataObject dO = DataAccess.get("ManagedResourceBsp", new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(jsonArray).toArray(), QueryConstants.IN));
            for (int i = 0; i < jsonArray.length(); i++) {
                Row rw = dO.getRow("ManagedResourceBsp", new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), jsonArray.get(i), QueryConstants.EQUAL));
                // Ineligible ids are skipped entirely, so their existing rows keep whatever status
                // they had.
                if (isResourceIsEligible((Long) jsonArray.get(i))) {
                    // A new row is seeded with 21 so the status read below is never null for a
                    // freshly added row.
                    if (rw == null) {
                        rw = new Row("ManagedResourceBsp");
                        rw.set("MANAGED_RESOURCE_ID", jsonArray.get(i));
                        rw.set("INSTALLATION_STATUS", 21);
                        dO.addRow(rw);
                    }
                    int status = (Integer) rw.get("INSTALLATION_STATUS");
                    // A row at 24 moves to 22 and every other row, new ones included, ends at 21;
                    // e.g. statuses 24, 22 and a new row become 22, 21 and 21.
                    if(status == 24){
                        rw.set("INSTALLATION_STATUS", 22);
                    } else {
                        rw.set("INSTALLATION_STATUS", 21);
                    }
                    rw.set("MANAGED_STATUS", 61);
                    rw.set("COMPONENT_VERSION", BSPApplicationAddOnHandler.component_version);
                    dO.updateRow(rw);
                }
            }
            // All added and changed rows are written together here; a DataAccessException or
            // JSONException is only logged, so the caller still sees success.
            DataAccess.update(dO);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
        }
    }

    @Override
    public boolean isResourceApplicableForAddon(Long resourceId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
        sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
        sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        int state = 0;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            if (ds.next()) {
                state = (int) ds.getValue("INSTALLATION_STATUS");
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            logger.log(Level.INFO, "Exception occurred while getting installation status", ex);
        } catch (SQLException ex2) {
            logger.log(Level.INFO, "Exception occurred while getting installation status", ex2);
        } finally {
            // The data set is closed before the connection, and close errors are swallowed so they
            // cannot hide the result already read.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        if (state != 21 && state != 22) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isGroupApplicableForAddon(Long groupId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), groupId, QueryConstants.EQUAL));
        DataObject dO = null;
        try {
            dO = DataAccess.get(sq);
            if (dO.isEmpty()) {
                return false;
            }
            Row managedRow = dO.getRow("ManagedResourceBsp");
            int status = (int) managedRow.get("INSTALLATION_STATUS");
            if (status != 21 && status != 22) {
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while getting installation status", e);
            return false;
        }
    }

    @Override
    public void addAddonForResource(Long resourceId) {
        Row managedRow;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
            sq.addSelectColumn(new Column(null, "*"));
            sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(sq);
            managedRow = null;
            if (!dataObject.isEmpty()) {
                managedRow = dataObject.getRow("ManagedResourceBsp");
                int status = (int) managedRow.get("INSTALLATION_STATUS");
                if (status != 22) {
                    managedRow.set("INSTALLATION_STATUS", 21);
                    dataObject.updateRow(managedRow);
                }
            } else if (getAddonInstalledCount() + 1 <= getLicensedResourceCountForAddon() && isResourceIsEligible(resourceId)) {
                managedRow = new Row("ManagedResourceBsp");
                managedRow.set("INSTALLATION_STATUS", 21);
                managedRow.set("MANAGED_RESOURCE_ID", resourceId);
                managedRow.set("COMPONENT_VERSION", "--");
                dataObject.addRow(managedRow);
            }
            // Runs even when neither branch changed anything; errors are only logged.
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.INFO,"Exception occurred while getting resource based addon",e);
        }        
    }

    @Override
    public void removeAddonForResource(Long resourceId) {
        try {
            Criteria criteria =  new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataAccess.delete(criteria);
        } catch (DataAccessException e) {
            logger.log(Level.INFO,"Exception occurred while removing addon for resource",e);
        }
    }

    @Override
    public int getAddonInstalledCount() {
        SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        Column countColumn = new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID").count();
        countColumn.setColumnAlias("count");
        countQuery.addSelectColumn(countColumn);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        int managedCount = 0;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(countQuery, conn);
            if (ds.next()) {
                managedCount = (int) ds.getValue("count");
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.INFO, "Exception occurred while getting addon installation count", ex);
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        return managedCount;
    }

    @Override
    public int getLicensedResourceCountForAddon() {
        new BMPLicenseFacade();
        String numOfSys = BMPLicenseFacade.getBMPLicenseImpl().getNoOfComputersManaged();
        if(numOfSys.equalsIgnoreCase("unlimited")) {
            numOfSys = "65536"; // unlimited set as max count of computers.
        }
        return Integer.valueOf(numOfSys);
    }

    @Override
    public void addOnResourceLimitExceedHandling() {
        //not implemented
    }

    @Override
    public boolean isResourceIsEligible(Long resourceId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        sq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Column managedComputer = Column.getColumn("ManagedComputer", "RESOURCE_ID");
        sq.addSelectColumn(managedComputer);
        sq.setCriteria(new Criteria(managedComputer, resourceId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL)));
        try {
            DataObject dO = DataAccess.get(sq);
            if (dO == null || dO.isEmpty()) {
                return false;
            }
            Row mangedRow = dO.getRow("ManagedComputer");
            if (mangedRow == null) {
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception occurred while fetching managed computer table", e);
            return false;
        }
    }

    @Override
    public JSONArray getManagedResourceIds() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        sq.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        sq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
        DataObject dO = DataAccess.get(sq);
        JSONArray jsonArray = new JSONArray();
        if (dO != null && !dO.isEmpty()) {
            for (Iterator iterator = dO.getRows("ManagedComputer"); iterator.hasNext();) {
                jsonArray.put(((Row) iterator.next()).get("RESOURCE_ID"));
            }
        }
        return jsonArray;
    }

    @Override
    public boolean updatedDSMetaDataFiles(int status, JSONObject jsonObject) {
        Long customerId = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        try {
            com.adventnet.sym.server.deploy.DCMetaDataUtil metadataUtil = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
            String addOnJSONFile = AddOnConstants.meta_FILE;
            metadataUtil.addOrUpdateMasterMetaDataParam("addon-status-change", System.currentTimeMillis() + "", customerId);
            metadataUtil.addOrUpdateMasterRepository("AddOnStatusChange", metadataUtil.getClientDataDirRelative(customerId), addOnJSONFile, com.adventnet.sym.server.deploy.DCMetaDataUtil.DS_CUSTOMER_WISE_DATA, customerId);
            metadataUtil.addOrUpdateMasterMetaDataParam("bsp-addon-status-change", System.currentTimeMillis() + "", customerId);
            metadataUtil.addOrUpdateMasterRepository("BSPAddOnStatusChange", metadataUtil.getClientDataDirRelative(), BSPMETAFILENAME, com.adventnet.sym.server.deploy.DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            metadataUtil.generateMasterMetaData(customerId);
            return true;
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, " *** Exception while updating meta - SyMException *** ", ex);
            return false;
        }
    }

    @Override
    public void computersModified(Long[] resourceIds) {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedResourceBsp");
        Criteria cr = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), SoMUtil.getInstance().getFreeAddOnComputersForAddons(), QueryConstants.NOT_IN);
        deleteQuery.setCriteria(cr);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, " *** Exception while updating the free computers ", e);
        }        
    }

    /**
     * Finds the scheduled tasks whose TaskDetails type is the BSP task type through the schedule
     * tables and sets each one's admin status. Rows with a null schedule or task id are skipped,
     * no tasks still gives true, and any exception gives false without logging.
     */
    public boolean enableOrDisableBSPRelatedSchedulers(boolean enable) {
        try {
            int adminstatus = Scheduler.DISABLED;
            if(enable) {
                adminstatus = Scheduler.ENABLED;
            }
            SelectQuery reportSchedulers = new SelectQueryImpl(Table.getTable("TaskDetails"));
            reportSchedulers.addJoin(new Join("TaskDetails", "ScheduledTaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            reportSchedulers.addJoin(new Join("ScheduledTaskDetails", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            reportSchedulers.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            reportSchedulers.setCriteria(new Criteria(new Column("TaskDetails", "TYPE"), SchedulerHandler.BSP_TASK_TYPE, QueryConstants.EQUAL));
            reportSchedulers.addSelectColumn(new Column("Scheduled_Task", "*"));
            DataObject dataObject = DataAccess.get(reportSchedulers);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Scheduled_Task");
                Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
                while (iterator.hasNext()) {
                    Row schedRow = (Row) iterator.next();
                    Long scheduleId = (Long) schedRow.get("SCHEDULE_ID");
                    Long taskId = (Long) schedRow.get("TASK_ID");
                    if (scheduleId != null && taskId != null) {
                        sch.setScheduledTaskAdminStatus(scheduleId, taskId, adminstatus);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static DataObject getCheckSumDO(String downloadURL) throws DataAccessException {
        // Backslashes are normalised to forward slashes so a path built with Windows separators
        // matches the stored DOWNLOAD_URL form.
        downloadURL = downloadURL.replace('\\', '/');
        Criteria criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), downloadURL, QueryConstants.EQUAL, false);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChecksumValues"));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column("ChecksumValues", "*"));
        return DataAccess.get(query);
    }

    public void notifyAgentInstallation() throws DataAccessException {
        // Picks at most 50 agents of the current customer, ordered on LAST_CONTACT_TIME, and sends
        // them one install notification carrying their resource id list; with no agents nothing is
        // sent.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentContact"));
        selectQuery.addSelectColumn(new Column("AgentContact","RESOURCE_ID"));
        selectQuery.setRange(new Range(0, 50));
        SortColumn sortColumn = new SortColumn(new Column("AgentContact", "LAST_CONTACT_TIME"), true);
        selectQuery.addJoin(new Join("AgentContact", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), 
                CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            List resourceIds = DBUtil.getColumnValuesAsList(dataObject.getRows("AgentContact"),"RESOURCE_ID");
            Properties prop = new Properties();
            prop.put("command", "install");
            prop.put("resource_id", resourceIds);
            NotificationHandler.getInstance().sendNotification(prop);
        }
    }

    public static String getBSPComponentVersion() {
        // Reads component_version from bsp-product.conf under server.home; a missing file or
        // missing key gives the fallback version string, while an exception while loading leaves
        // the empty string as the result.
        Properties props = new Properties();
        FileInputStream in = null;
        String value = "";
        try {
            logger.log(Level.INFO, "getBSPComponentVersion() : ");
            String fname = System.getProperty("server.home") + File.separator + "conf" + File.separator + "BrowserManager" + File.separator + "bsp-product.conf";
            if ((new File(fname)).exists()) {
                in = new FileInputStream(fname);
                props.load(in);
            }
            value = props.getProperty("component_version");
            if (value == null) {
                value = "11.3.0";
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
            }
        }
        return value;
    }

}
