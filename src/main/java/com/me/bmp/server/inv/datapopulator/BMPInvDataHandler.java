/*
 * Stores a device's browser inventory report inside one database transaction and records the
 * resulting scan status. updateInventoryData first updates compliance data. Then, while holding
 * the BMPInvDataPopulator singleton's lock, it initializes the data object, adds user details,
 * feeds the BrowserInventory and Inetcpl sections through bmpInventoryDataPopulator and writes the
 * finalized data object. bmpInventoryDataPopulator creates a populator for each recognised section
 * by reflection and hands it the section wrapped with the resource ID and user name. The outcome
 * is a bit-coded status, 512 for browsers and 1024 for Inetcpl, which getBMPInventoryRemarks turns
 * into a localized remark.
 */
package com.me.bmp.server.inv.datapopulator;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.compliance.ComplianceDataPopulator;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BMPInvDataHandler {

    private static final String BROWSER_DETAILS                   =       "Browser";
    private static final String PLUGIN_DETAILS                   =       "Plugins";
    private static final String DOMAIN_DETAILS                   =       "Domains";

    private static final String ZONE_SETTINGS                   =       "Security";

    private static final String EXTENSIONS                               =       "Extensions";
    private static final String CHROME_SETTINGS                               =       "ChromeSettings";
    private static final String DEFAULT_SETTINGS                               =       "DefaultBrowser";
    
    

    private static final String BROWSER_DETAILS_IMPL        =       "com.me.bmp.server.inv.datapopulatorimpl.BrowserDetailsBMPInvImpl";
    private static final String PLUGIN_DETAILS_IMPL        =       "com.me.bmp.server.inv.datapopulatorimpl.PluginDetailsBMPImpl";
    private static final String DOMAIN_DETAILS_IMPL        =       "com.me.bmp.server.inv.datapopulatorimpl.DomainDetailsBMPImpl";
    private static final String IE_SETTINGS_ACTIVE_X        =       "com.me.bmp.server.inv.datapopulatorimpl.ZoneDetailsBMPImpl";
    private static final String EXTENSION_DETAILS                   =       "com.me.bmp.server.inv.datapopulatorimpl.ExtensionDetailsImpl";
    private static final String CHROME_SETTINGS_IMPL                    =       "com.me.bmp.server.inv.datapopulatorimpl.ChromeSettingsImpl";
    private static final String DEFAULT_SETTINGS_IMPL                    =       "com.me.bmp.server.inv.datapopulatorimpl.DefaultSettingsImpl";
    
    /**
     * Maps a report section key to the fully qualified name of the BMPInventory implementation
     * that stores it; keys absent from this map are skipped.
     */
    private final HashMap<String, String> instiantiateInventoryImpl;
    private Logger logger                                                   = null;

    public BMPInvDataHandler() {
        this.instiantiateInventoryImpl = new HashMap<String, String>();
        this.instiantiateInventoryImpl.put(BROWSER_DETAILS, BROWSER_DETAILS_IMPL);
        this.instiantiateInventoryImpl.put(PLUGIN_DETAILS, PLUGIN_DETAILS_IMPL);
        this.instiantiateInventoryImpl.put(DOMAIN_DETAILS, DOMAIN_DETAILS_IMPL);
         this.instiantiateInventoryImpl.put(ZONE_SETTINGS, IE_SETTINGS_ACTIVE_X);
        this.instiantiateInventoryImpl.put(EXTENSIONS, EXTENSION_DETAILS);
        this.instiantiateInventoryImpl.put(CHROME_SETTINGS, CHROME_SETTINGS_IMPL);
        this.instiantiateInventoryImpl.put(DEFAULT_SETTINGS, DEFAULT_SETTINGS_IMPL);        
        this.logger = Logger.getLogger("BMPInventoryLogger");
    }

    /**
     * Hands each known inventory section of the data to its populator
     * implementation
     *
     * @param data
     * @return false if a populator fails or an exception occurs
     */
    public boolean bmpInventoryDataPopulator(JSONObject data) {
        try {
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String className = this.instiantiateInventoryImpl.get(key);
                if (className != null) {
                    Object invData = data.get(key);
                    // A new populator is created for every section by reflection on the mapped
                    // class name. A class that cannot be loaded, instantiated or cast ends up in
                    // the catch below, and the method returns false.
                    BMPInventory bmpInvDataPopulator = (BMPInventory) Class.forName(className).newInstance();
                    JSONObject invPopulationData = new JSONObject();
                    // RESOURCE_ID and UserName must already be on the object passed in;
                    // getInvCompatibleJSONObject adds them before updateInventoryData calls this
                    // method.
                    invPopulationData.put("RESOURCE_ID", data.getLong("RESOURCE_ID"));
                    invPopulationData.put("UserName", data.getString("UserName"));
                    invPopulationData.put("response_data", invData);
                    BMPInvdetails inventoryObject = new BMPInvdetails(invPopulationData);
                    boolean result = bmpInvDataPopulator.populateInventoryData(inventoryObject);
                    // Processing stops at the first populator that reports failure, and later
                    // sections are not handled.
                    if (!result) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception occurred while handling inventory data.. ", exp);
            return false;
        }
    }
    
    public void updateInventoryData(JSONObject jsonObject)throws Exception{
        // Compliance data is updated before the transaction begins, so a rollback of the inventory
        // update does not undo it.
        ComplianceDataPopulator compliancedpatepopulator = new ComplianceDataPopulator();
        compliancedpatepopulator.updateComplianceData(jsonObject);
        DataObject updatedInvData = null;
        boolean state = true;
        Integer scanStatus = 0;
        TransactionManager txMgr = DataAccess.getTransactionManager();
        try {
            txMgr.begin();
            // The lock on the singleton means the sequence from initializeDO to finalizedo runs
            // for one report at a time.
            synchronized (BMPInvDataPopulator.getInstance()) {
                scanStatus = (Integer) DBUtil.getValueFromDB("BSPInvClientScanStatus", "RESOURCE_ID", jsonObject.getLong("RESOURCE_ID"), "SCAN_STATUS");
               // A stored status below 512 carries no success bit and is reset to 0. Otherwise
               // earlier bits are kept, so a report covering only one section does not clear the
               // other.
               if (scanStatus == null || scanStatus < 512) {
                    scanStatus = 0;
                }
                boolean status = true;
                BMPInvDataPopulator.getInstance().initializeDO(jsonObject);
                BMPInvDataPopulator.getInstance().addOrUpdateUserDetails(jsonObject);
                
                if (jsonObject.has("BrowserInventory")) {
                    JSONObject browserInventory = getInvCompatibleJSONObject(jsonObject,"BrowserInventory");
                    status = bmpInventoryDataPopulator(browserInventory);
                    // The bit is added only when it is not already set, so repeating a section
                    // cannot carry into the next bit. For example, with 512 stored and a report
                    // holding only Inetcpl, the result is 512 + 1024 = 1536.
                    if((scanStatus&512)==0){
                        scanStatus= scanStatus + 512;
                    }
                }
                // At this point status holds the browser section's result; a failure clears all
                // bits and marks the whole update as failed.
                if (!status) {
                    scanStatus = 0;
                    state = status && state;
                }

                if (jsonObject.has("Inetcpl")) {
                    JSONObject inetcplSettings = getInvCompatibleJSONObject(jsonObject,"Inetcpl");
                    status = bmpInventoryDataPopulator(inetcplSettings);
                    if((scanStatus&1024)==0){
                        scanStatus= scanStatus + 1024;
                    }
                }
                // If Inetcpl is absent, status still holds the browser section's outcome, so this
                // check repeats it.
                if (!status) {
                    scanStatus = 0;
                    state = status && state;
                }
                BMPInvDataPopulator.getInstance();
                updatedInvData = BMPInvDataPopulator.finalizedo();
                // An empty finalized data object is treated as a failed scan.
                if (!updatedInvData.isEmpty()) {
                    BSPUtil.getPersistence().update(updatedInvData);
                } else {
                    scanStatus = 0;
                    state = false;
                }
            }
        } catch (Exception e) {
            state = false;
            logger.log(Level.INFO, "Inventory Scan failed while updating the data for resource id  :" + jsonObject.get("RESOURCE_ID") + "{0} \n\n error ", e.getMessage());
            logger.log(Level.INFO, "Json Data received from the agent :\n\n\n\n{0}", jsonObject);
        } finally {
            // The commit and the summary update happen only when every step succeeded. Otherwise
            // scanStatus is forced to 0 and everything written inside the transaction is rolled
            // back.
            if (state == true) {
                txMgr.commit();                
                InventorySummaryHandler.getInstance().invokeSummaryUpdate();
                logger.log(Level.INFO, "Inventory Scan Successful for resourceId --> " + jsonObject.getLong("RESOURCE_ID"));
            } else {
                scanStatus = 0;
                txMgr.rollback();
            }
        }
        // This runs after the transaction has ended, so a status is also recorded after a
        // rollback, and 0 then yields the failure remark.
        BMPInvDataPopulator.getInstance().updateInvStatus(jsonObject.getLong("RESOURCE_ID"), scanStatus, getBMPInventoryRemarks(scanStatus));
    }

    /**
     * Only the exact codes 512, 1024 and 1536 (both bits) count as success; 0 and any other value
     * fall to the failure remark.
     */
    public String getBMPInventoryRemarks(int statusCode) throws Exception{
        String remarks;
        switch(statusCode){
            case 512:
                remarks=I18N.getMsg("bmp.inventory.BrowsersScanSuccess");
                break;
            case 1024:
                remarks=I18N.getMsg("bmp.inventory.InetcplScanSuccess");
                break;
            case 1536:
                remarks=I18N.getMsg("bmp.inventory.ScanSuccessful");
                break;
            default:
                remarks=I18N.getMsg("bmp.inventory.ScanFailed");
                break;
        }
        return remarks;
    }
    
     public JSONObject getInvCompatibleJSONObject(JSONObject jsonObject, String key) throws JSONException{
        // The nested section object is modified in place, and a null key uses the whole message.
        // getJSONObject throws JSONException if the section is missing, so callers check has
        // first.
        JSONObject browserInventory = (key == null)?jsonObject:jsonObject.getJSONObject(key);
        // RESOURCE_ID is parsed from its string form, so both the number 42 and the string "42"
        // become the Long 42.
        browserInventory.put("RESOURCE_ID", Long.parseLong(String.valueOf(jsonObject.get("RESOURCE_ID"))));
        // UserName defaults to "SYSTEM" when it is absent.
        browserInventory.put("UserName", jsonObject.optString("UserName","SYSTEM"));
        return browserInventory;
    }
    
}
