/*
 * Turns an agent's browser inventory report, given as org.json objects, into rows of the inventory
 * tables for one managed resource. Three static DataObjects carry state between calls: finaldo
 * holds the resource's existing rows loaded by initializeDO, newdo collects rows built from the
 * current report, and useractivitydo holds the web-domain and download rows. initializeDO must run
 * first, because it sets the customer id and creates newdo, and initializeUserActivityDO must run
 * before the domain and download methods. New browsers, plugins, extensions and native hosts get
 * ids from Binaries rows inserted at once, while most relation rows wait in newdo, and finalizedo
 * returns finaldo diffed against newdo.
 */
package com.me.bmp.server.inv.datapopulator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.bmp.server.constants.BMPTableConstants;
import com.me.bmp.server.downloads.DownloadsFacade;
import com.me.bmp.server.inv.util.JsonDataPopulator;
import com.me.bmp.server.inv.util.JsonTableMapper;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-run state in static fields and in customerID, so every caller of getInstance shares
 * the same newdo, finaldo, useractivitydo and customer id.
 */
public class BMPInvDataPopulator {

    private Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * Holds the shared instance that getInstance creates on first use.
     */
    public static BMPInvDataPopulator bmpInvDataPopulator = null;
    /**
     * Existing rows for the resource, merged from getAllDataForResource,
     * getAllExtensionDetailsForResource and getAllZoneDataForUser; initializeDO replaces it with
     * its diff against newdo and persists that diff, and finalizedo diffs it again.
     */
    public static DataObject finaldo = null;
    /**
     * Rows built from the current report, recreated empty by initializeDO; it is null until the
     * first initializeDO call, so every method that adds to it throws a NullPointerException
     * before then. Most add paths first look for a matching pending row here, so one report does
     * not add the same relation twice.
     */
    public static DataObject newdo = null;
    /**
     * Web-domain, FileInfo and DownloadsInfo rows of the resource, rebuilt by
     * initializeUserActivityDO; the domain and download methods match and update rows here instead
     * of querying again.
     */
    public static DataObject useractivitydo = null;

    /**
     * Fully qualified JsonTableMapper implementations that populate loads by name; each must be on
     * the classpath with an accessible no-argument constructor, or populate throws
     * ClassNotFoundException, InstantiationException or IllegalAccessException.
     */
    public final String installedBrowserImpl = "com.me.bmp.server.inv.util.InstalledBrowserMapper";
    public final String pluginDetailsImpl = "com.me.bmp.server.inv.util.PluginDetailsMapper";
    public final String pluginVersionImpl = "com.me.bmp.server.inv.util.PluginVersionMapper";
    public final String pluginClsImpl = "com.me.bmp.server.inv.util.PluginClsGroupMapper";
    public final String pluginMimeTypeImpl = "com.me.bmp.server.inv.util.PluginMimeTypeMapper";
    public final String webdomains = "com.me.bmp.server.inv.util.WebDomainMapper";
    public final String resourceToWebDomain ="com.me.bmp.server.inv.util.WebDomainToResourceMapper";
    public final String webDomainToPlugin = "com.me.bmp.server.inv.util.WebDomainToPluginMimeMapper";
    public final String extensions = "com.me.bmp.server.inv.util.ExtensionMapper";
    public final String extensionDetails = "com.me.bmp.server.inv.util.InstalledExtensions";
    public final String extensionToResource = "com.me.bmp.server.inv.util.ExtensionToResourceMapper";
    public final String extensionToResourceDetails = "com.me.bmp.server.inv.util.ExtensionToResourceDetailsMapper";
    public final String chromePrivacySettings = "com.me.bmp.server.inv.util.ChromePrivacySettingsMapper";
    public final String chromeContentSettings = "com.me.bmp.server.inv.util.ChromeContentSettingsMapper";
    /**
     * Customer of the resource last passed to setCustomerID; the plugin, extension, browser and
     * domain lookups filter on it, so it must belong to the resource being processed.
     */
    Long customerID = null;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static BMPInvDataPopulator getInstance() {
        if (bmpInvDataPopulator == null) {
            bmpInvDataPopulator = new BMPInvDataPopulator();
        }
        return bmpInvDataPopulator;
    }
    
    /**
     * Resolves the owning customer through CustomerInfoUtil and keeps it for the lookups of this
     * run.
     */
    public void setCustomerID(Long resourceId){
        customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
    }

    /**
     * Starts a report run: sets the customer, replaces newdo and finaldo with empty DataObjects,
     * loads existing rows for each recognised section, and persists finaldo diffed against newdo.
     * RESOURCE_ID is required, and any failure is logged and rethrown.
     */
    public void initializeDO(JSONObject json) throws Exception{
        try {
            Long resourceId = json.getLong("RESOURCE_ID");
            setCustomerID(resourceId);
            newdo = BSPUtil.getPersistence().constructDataObject();
            finaldo = BSPUtil.getPersistence().constructDataObject();
           // Keys come in whatever order json.keys() yields, and each key is tested on its own, so
           // two keys that both contain BrowserInventory run the browser load twice.
           Iterator iter = json.keys();
            String keyname = null;
            while(iter.hasNext()){
                keyname = (String) iter.next();
                // A key counts as the browser section if BrowserInventory appears anywhere in it;
                // the Inetcpl test runs only when that test fails.
                if(keyname.contains("BrowserInventory"))
                {
                    DataObject temp=this.getAllDataForResource(resourceId);
                    finaldo.merge(temp);
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("resource_id", resourceId);
                    // This reads json.BrowserInventory.Browser by exact key, so a matching key
                    // spelled any other way throws JSONException here.
                    LinkedList<String> browserList = getAvailableBrowsersInInventoryResponse(json);
                    temp=this.getAllExtensionDetailsForResource(requestJSON,browserList);
                    finaldo.merge(temp);
                }else 
                if(keyname.contains("Inetcpl")){
                        // Zone rows are merged only when the lookup succeeded, since
                        // getAllZoneDataForUser returns null on any failure.
                        DataObject temp=this.getAllZoneDataForUser(resourceId);
                        if(temp!=null){
                            finaldo.merge(temp);
                        }
                }
            }
            
            // newdo was constructed empty above, so at this point the diff is taken against an
            // empty DataObject.
            finaldo = finaldo.diff(newdo);
            BSPUtil.getPersistence().update(finaldo);
        } catch (Exception e) {
            // Only the exception's cause is logged; the exception itself goes back to the caller.
            logger.log(Level.SEVERE,"Exception while intializing DataObject \n\n" + e.getCause());
            throw e;
        }     

    }
        
                
    /**
     * Replaces useractivitydo with the resource's ResourceToWebDomains rows plus the FileInfo and
     * DownloadsInfo rows that match this report's downloads, so later domain and download handling
     * finds existing rows in memory. It must run before addOrUpdateDomainDetail and addDownloads.
     */
    public void initializeUserActivityDO(JSONObject browserdetails,Long resourceId) throws Exception{
        try {
            useractivitydo= BSPUtil.getPersistence().constructDataObject();
            useractivitydo.merge(getAllDomainDataForResource(resourceId));
            useractivitydo.merge(getAllDownloadDetailsForResource(browserdetails,resourceId));
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while intializing user activity DataObject \n\n" + e.getCause());
            throw e; 
        } 
    }

    /**
     * Returns an empty DataObject when browserdetails has no Downloads. Otherwise it gathers every
     * fileHash and id from the Downloads entries, loads the FileInfo rows whose FILE_HASH is among
     * the hashes and, through getExistingDownloads, this resource's DownloadsInfo rows for the
     * browser whose DOWNLOAD_ID is among the ids.
     */
    public DataObject getAllDownloadDetailsForResource(JSONObject browserdetails,Long resourceId) throws Exception{
        DataObject DO = BSPUtil.getPersistence().constructDataObject();
        SelectQuery sq =new SelectQueryImpl(new Table("FileInfo"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "FILE_ID"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "FILE_HASH"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "FILE_SIZE"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "MIME_TYPE"));
        List fileHashList = new ArrayList();
        List downloadIdList = new ArrayList();        
        if(browserdetails.has("Downloads")) {
            JSONArray downloadsArray=browserdetails.getJSONArray("Downloads");
            fileHashList.addAll(JSONUtil.convertJSONArraysJSONKeyValuesToList(downloadsArray, "fileHash"));
            downloadIdList.addAll(JSONUtil.convertJSONArraysJSONKeyValuesToList(downloadsArray, "id"));
            Criteria criteria=new Criteria(new Column("FileInfo","FILE_HASH"),fileHashList.toArray(),QueryConstants.IN);
            sq.setCriteria(criteria);
            DO.merge(BSPUtil.getPersistence().get(sq));
            // BrowserType is required here; getLong throws JSONException when it is missing.
            Long browerId=browserdetails.getLong("BrowserType");
            SelectQuery sQuery = getExistingDownloads(downloadIdList,resourceId,browerId);
            DO.merge(BSPUtil.getPersistence().get(sQuery));
        }
        return DO;
    }
    
    /**
     * Builds, without running it, a query for the DownloadsInfo rows of one resource and browser
     * type whose DOWNLOAD_ID is in downloadIdList.
     */
    public SelectQuery getExistingDownloads(List downloadIdList,Long resourceId,Long browserId){
        SelectQuery sq = new SelectQueryImpl(new Table("DownloadsInfo"));
        sq.addSelectColumn((new Column("DownloadsInfo", "*")));
        Criteria crit = new Criteria(Column.getColumn("DownloadsInfo", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
        .and(new Criteria(Column.getColumn("DownloadsInfo", "BROWSER_TYPE"), browserId, QueryConstants.EQUAL))
        .and(new Criteria(Column.getColumn("DownloadsInfo", "DOWNLOAD_ID"), downloadIdList.toArray(), QueryConstants.IN));
        sq.setCriteria(crit);
        return sq;
    }
    
    /**
     * Maps each Browser entry's ApplicationName to a label, ignoring case: chrome.exe becomes
     * Chrome, firefox.exe Firefox, iexplore.exe iExplore, and any other name is kept as reported,
     * so CHROME.EXE and msedge.exe give Chrome and msedge.exe. The list follows the order of the
     * Browser array and keeps duplicates.
     */
    private LinkedList<String> getAvailableBrowsersInInventoryResponse(JSONObject jsonObject)
            throws JSONException {
        JSONObject jsonObject1 = jsonObject.getJSONObject("BrowserInventory");
        JSONArray browsers = jsonObject1.getJSONArray("Browser");
        LinkedList<String> browserList = new LinkedList<String>();
        for (int i = 0; i < browsers.length(); i++) {
            JSONObject temp1 = browsers.getJSONObject(i);
            String name = temp1.getString("ApplicationName");
            if (name.equalsIgnoreCase("chrome.exe")) {
                browserList.add("Chrome");
            } else if (name.equalsIgnoreCase("firefox.exe")) {
                browserList.add("Firefox");
            } else if (name.equalsIgnoreCase("iexplore.exe")) {
                browserList.add("iExplore");
            } else {
                browserList.add(name);
            }

        }
        return browserList;
    }
    
    /**
     * Creates a new instance of the named mapper by reflection on each call and lets
     * JsonDataPopulator.populate build a Row from data with it; the class must implement
     * JsonTableMapper, or the cast throws ClassCastException.
     */
    public Row populate(String className, JSONObject data) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException
    {

        JsonTableMapper jm = (JsonTableMapper)Class.forName(className).newInstance();
        return JsonDataPopulator.populate(jm, data);
    }
    
     /**
      * Returns finaldo diffed against newdo; only slot 2 of the local array is returned. Any
      * exception, including a null finaldo before the first initializeDO, yields null instead of
      * being thrown.
      */
     public static DataObject finalizedo()
    {
        DataObject dataObjects[]=new DataObject[3];
        try{
        dataObjects[0] = finaldo;
        dataObjects[1] = newdo;
        dataObjects[2] = finaldo.diff(newdo);
        
        return dataObjects[2];
        }catch(Exception e){
        return null;
        }
       
    }

    /**
     * Looks up InstalledBrowsers by browser group, full ProductVersion and customer.
     * browser_version_id, ProductVersion and customerId must already be in bd, where
     * checkAndUpdateBrowserVersionID and addOrUpdateBrowserDetails put them, or get throws
     * JSONException.
     */
    private DataObject getBrowserAppId(JSONObject bd) throws JSONException, DataAccessException{
        SelectQuery sq1 = new SelectQueryImpl(new Table("InstalledBrowsers"));
        Criteria cr1 = new Criteria(Column.getColumn("InstalledBrowsers","BROWSER_GROUP_ID"),bd.get("browser_version_id"),QueryConstants.EQUAL);
        cr1=cr1.and(new Criteria(Column.getColumn("InstalledBrowsers", "APPLICATION_VERSION"), bd.get("ProductVersion"), QueryConstants.EQUAL));
        cr1=cr1.and(new Criteria(Column.getColumn("InstalledBrowsers", "CUSTOMER_ID"), bd.get("customerId"), QueryConstants.EQUAL));
        sq1.setCriteria(cr1);
        sq1.addSelectColumn(Column.getColumn("InstalledBrowsers", "*"));
        return BSPUtil.getPersistence().get(sq1);
    }

    /**
     * Looks up the ExtensionGroups rows whose ID equals appId, the extension's reported Id, for
     * the report's browser type and customer; browser_type and customer_id must be present in
     * extensionDetailsJSON.
     */
    private DataObject getExtensionAppId(Object appId,JSONObject extensionDetailsJSON) throws JSONException, DataAccessException{
        SelectQuery sq1 = new SelectQueryImpl(new Table("ExtensionGroups"));
        Criteria cr1 = new Criteria(Column.getColumn("ExtensionGroups","ID"),appId,QueryConstants.EQUAL);
        Criteria browserType = new Criteria(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"), extensionDetailsJSON.get("browser_type"), QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("ExtensionGroups", "CUSTOMER_ID"), extensionDetailsJSON.get("customer_id"), QueryConstants.EQUAL);
        sq1.setCriteria(cr1.and(browserType).and(customerCriteria));
        sq1.addSelectColumn(Column.getColumn("ExtensionGroups", "*"));
        return BSPUtil.getPersistence().get(sq1);
    }

    /**
     * Finds the ExtensionDetails row for one reported extension Id and Version within its group.
     * extension_group_id comes from addOrUpdateExtension, so that method must run first. This
     * query goes through MDMUtil's persistence rather than BSPUtil's.
     */
    private DataObject getExtensionId(JSONObject bd) throws JSONException, DataAccessException {
        SelectQuery sq1 = new SelectQueryImpl(new Table("ExtensionDetails"));
        Criteria cr1 = new Criteria(Column.getColumn("ExtensionDetails","ID"),bd.get("Id"),QueryConstants.EQUAL);
        cr1 = cr1.and(new Criteria(Column.getColumn("ExtensionDetails", "VERSION"), bd.getString("Version"), QueryConstants.EQUAL));
        cr1 = cr1.and(new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_GROUP_ID"), bd.get("extension_group_id"), QueryConstants.EQUAL));
        sq1.setCriteria(cr1);
        sq1.addSelectColumn(Column.getColumn("ExtensionDetails","*"));
        return MDMUtil.getPersistence().get(sq1);
    }
    
    /**
     * Returns the WEB_DOMAIN_ID of Domain for the current customer, or -1 whenever any step
     * throws, for example when the Domain key is missing.
     */
    private Long getWebDomainId(JSONObject bd) {
        try {
        	  SelectQuery sq1 = new SelectQueryImpl(new Table("WebDomains"));
        Criteria cr1 = new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"), bd.getString("Domain"), QueryConstants.EQUAL);
        cr1 = cr1.and(new Criteria(Column.getColumn("WebDomains", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        sq1.setCriteria(cr1);
        sq1.addSelectColumn(Column.getColumn("WebDomains", "*"));
        DataObject dataObject1 = BSPUtil.getPersistence().get(sq1);
        return (Long) dataObject1.getFirstValue("WebDomains", "WEB_DOMAIN_ID");
        } catch (Exception e) {
        	return -1l;
        }
    }

    /**
     * Uses WEB_DOMAIN_ID, MANAGED_RESOURCE_ID and BROWSER_TYPE of an unsaved row as the lookup
     * key, and returns null instead of throwing on failure.
     */
    private DataObject getResWebDomainId(Row reswebdomain){
    	try {
		    SelectQuery sq1 = new SelectQueryImpl(new Table("ResourceToWebDomains"));
		    Criteria cr1 = new Criteria(Column.getColumn("ResourceToWebDomains","WEB_DOMAIN_ID"), reswebdomain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL);
		    cr1 = cr1.and(new Criteria(Column.getColumn("ResourceToWebDomains","MANAGED_RESOURCE_ID"), reswebdomain.get("MANAGED_RESOURCE_ID"), QueryConstants.EQUAL));
                    cr1 = cr1.and(new Criteria(Column.getColumn("ResourceToWebDomains","BROWSER_TYPE"), reswebdomain.get("BROWSER_TYPE"), QueryConstants.EQUAL));
		    sq1.setCriteria(cr1);
		    sq1.addSelectColumn(Column.getColumn("ResourceToWebDomains", "*"));
		    return BSPUtil.getPersistence().get(sq1);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Returns the mapping id for a WEB_DOMAIN_ID and MIME_TYPE pair, or -1 when anything throws.
     */
    private Long getPluginWebDomainId(Row pluginweb){
    	try {
	    	SelectQuery sq1 = new SelectQueryImpl(new Table("PluginsToWebDomains"));
	        Criteria cr1 = new Criteria(Column.getColumn("PluginsToWebDomains","WEB_DOMAIN_ID"), pluginweb.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL);
	        cr1 = cr1.and(new Criteria(Column.getColumn("PluginsToWebDomains","MIME_TYPE"), pluginweb.get("MIME_TYPE"), QueryConstants.EQUAL));
	        sq1.setCriteria(cr1);
	        sq1.addSelectColumn(Column.getColumn("PluginsToWebDomains", "*"));
	        DataObject dataObject1 = BSPUtil.getPersistence().get(sq1);
	        return (Long) dataObject1.getFirstValue("PluginsToWebDomains", "PLUG_TO_WEBDOMAIN_ID");
    	} catch (Exception e) {
    		return -1l;
    	}
    }

     /**
      * Loads the ResourceToBrowserRel rows that link one browser application to one resource, or
      * returns null on any exception.
      */
     private DataObject getResBrowserAppId(Object browserid, Long resourceId) {
        try {
            SelectQuery sq1 = new SelectQueryImpl(new Table("ResourceToBrowserRel"));
            Criteria cr1 = new Criteria(Column.getColumn("ResourceToBrowserRel", "APPLICATION_ID"), browserid, QueryConstants.EQUAL);
            cr1 = cr1.and(new Criteria(Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ResourceToBrowserRel", "*"));
            return BSPUtil.getPersistence().get(sq1);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Loads the ResourceToPluginRel row for one resource and plugin; updatePlugininResource treats
     * a null or empty result as not yet linked.
     */
    private DataObject getResourcePluginId(Long resourceId, Object pluginId) {
        try {
            SelectQuery sq1 = new SelectQueryImpl(new Table("ResourceToPluginRel"));
            Criteria cr1 = new Criteria(Column.getColumn("ResourceToPluginRel", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            cr1 = cr1.and(new Criteria(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"), pluginId, QueryConstants.EQUAL));
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ResourceToPluginRel","*"));
            return BSPUtil.getPersistence().get(sq1);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the BROWSER_PLUGIN_REL_ID for a browser and plugin pair. The value -1 stands for a
     * failed lookup, which updateBrowserPlugins reads as not yet linked.
     */
    private Long getBrowserPluginId(Object browserId,Object pluginId) {
        try {
            SelectQuery sq1 = new SelectQueryImpl(new Table("BrowserPluginRel"));
            Criteria cr1 = new Criteria(Column.getColumn("BrowserPluginRel","APPLICATION_ID"),browserId,QueryConstants.EQUAL);
            cr1 = cr1.and(new Criteria(Column.getColumn("BrowserPluginRel","INSTALLED_PLUGIN_ID"),pluginId,QueryConstants.EQUAL));
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("BrowserPluginRel","*"));
            DataObject dataObject1 = BSPUtil.getPersistence().get(sq1);
            return (Long) dataObject1.getFirstValue("BrowserPluginRel","BROWSER_PLUGIN_REL_ID");
        } catch (Exception e) {
            return -1l;
        }
    }
    
    
    /**
     * Loads the persisted PluginToMimeType rows of one plugin whose MIME_TYPE is in mimetypes. It
     * returns null on any exception, which updatePluginMimeType and updateBrowserPluginForResource
     * read as none found.
     */
    private DataObject getPluginMimeId(List mimetypes, Object pluginId) {
        try {
            SelectQuery sq1 = new SelectQueryImpl(new Table("PluginToMimeType"));
            Criteria cr1 = new Criteria(Column.getColumn("PluginToMimeType","MIME_TYPE"),mimetypes.toArray(),QueryConstants.IN,true);
            cr1 = cr1.and(new Criteria(Column.getColumn("PluginToMimeType", "INSTALLED_PLUGIN_ID"), pluginId, QueryConstants.EQUAL));
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("PluginToMimeType", "*"));
            return BSPUtil.getPersistence().get(sq1);
        } catch (Exception e) {
            return null;
        }
    }
    

    /**
     * Gathers into one DataObject the resource's browser, plugin, browser-plugin and MIME relation
     * rows, its default browser row and its native host rows. The first query joins only
     * ResourceToPluginRel; the same query object then gets two more left joins and runs again, so
     * the second result repeats the first query's tables before being merged into existing.
     */
    public DataObject getAllDataForResource(Long resourceId) throws DataAccessException
    {
        Criteria cr = new Criteria(Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceToBrowserRel"));
        sq.addJoin(new Join("ResourceToBrowserRel","ResourceToPluginRel", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("ResourceToPluginRel", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceToBrowserRel", "*"));
        sq.setCriteria(cr);
        DataObject existing =  BSPUtil.getPersistence().get(sq);
        sq.addJoin(new Join("ResourceToBrowserRel","ResourceToBrowserPluginRel", new String[]{"RES_BROWSER_ID"}, new String[]{"RES_BROWSER_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("ResourceToBrowserPluginRel", "*"));
        sq.addJoin(new Join("ResourceToBrowserPluginRel","ResourceToBrowserPluginMimeRel", new String[]{"RES_TO_BROWS_PLUGIN_REL_ID"}, new String[]{"RES_TO_BROWS_PLUGIN_REL_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("ResourceToBrowserPluginMimeRel", "*"));
        existing.merge(BSPUtil.getPersistence().get(sq));
        existing.merge(DataAccess.get("DefaultBrowserInResource", new Criteria(new Column("DefaultBrowserInResource", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
        SelectQuery sq2 = new SelectQueryImpl(Table.getTable("ResourceToNativeHosts"));
        Criteria cr1 = new Criteria(Column.getColumn("ResourceToNativeHosts", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        sq2.addSelectColumn(Column.getColumn("ResourceToNativeHosts", "*"));
        sq2.setCriteria(cr1);
        existing.merge(BSPUtil.getPersistence().get(sq2));
        return existing;
    }
    
    /**
     * Returns the resource's ResourceToExtensions rows plus its Chrome settings rows. The inner
     * joins keep only rows whose extension and extension group both exist, although only
     * ResourceToExtensions columns are selected. resource_id is required in jsonObject.
     */
    private DataObject getAllExtensionDetailsForResource(JSONObject jsonObject,List browserList) throws DataAccessException, JSONException
    {
    	Long resourceId = jsonObject.getLong("resource_id");
    	Criteria cr = new Criteria(Column.getColumn("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
        sq.addJoin(new Join("ResourceToExtensions", "ExtensionDetails", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("ResourceToExtensions", "*"));
        sq.setCriteria(cr);
        DataObject existing = BSPUtil.getPersistence().get(sq);
        existing.merge(getChromeSettingsDO(resourceId));
        return existing;
    }
    
    /**
     * Merges the resource's InvChromeContentRestrict and InvChromePrivacyRestrict rows; the first
     * table is read through BSPUtil's persistence and the second through DataAccess.
     */
    private DataObject getChromeSettingsDO(Long resourceId) throws DataAccessException
    {
    	Criteria cr = null;
    	DataObject dataObject = DataAccess.constructDataObject();
    	SelectQuery sq1 = new SelectQueryImpl(Table.getTable("InvChromeContentRestrict"));
    	cr = new Criteria(Column.getColumn("InvChromeContentRestrict","MANAGED_RESOURCE_ID"),resourceId,QueryConstants.EQUAL);
    	sq1.addSelectColumn(Column.getColumn("InvChromeContentRestrict", "*"));
    	sq1.setCriteria(cr);
    	dataObject.merge(BSPUtil.getPersistence().get(sq1));
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("InvChromePrivacyRestrict"));
    	sq.addSelectColumn(Column.getColumn("InvChromePrivacyRestrict", "*"));
    	cr = new Criteria(Column.getColumn("InvChromePrivacyRestrict","MANAGED_RESOURCE_ID"),resourceId,QueryConstants.EQUAL);
    	sq.setCriteria(cr);
		dataObject.merge(DataAccess.get(sq));
		return dataObject;
    }

    
    
    /**
     * Returns the resource's ResourceToWebDomains rows, or null when the query throws.
     */
    public DataObject getAllDomainDataForResource(Long resourceId){
    	 SelectQuery sq = new SelectQueryImpl(Table.getTable(BMPTableConstants.resourcetowebdomains));
         Criteria cr = new Criteria(Column.getColumn(BMPTableConstants.resourcetowebdomains, "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
         sq.setCriteria(cr);
         sq.addSelectColumn(Column.getColumn(BMPTableConstants.resourcetowebdomains, "*"));
         
        try {
            DataObject existing = BSPUtil.getPersistence().get(sq);
            return existing;
        } catch (Exception e) {
        	return null;
        }
    }
  
    /**
     * Takes COMPUTER_USER_ID from the first UsersInComputer row of the resource and loads that
     * user's six IE zone tables. The left joins chain from IEActiveXZone, so a user without an
     * IEActiveXZone row gets no zone rows at all. Any exception yields null.
     */
    public DataObject getAllZoneDataForUser(Long resourceId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UsersInComputer"));
        Criteria cr = new Criteria(Column.getColumn("UsersInComputer", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("UsersInComputer", "*"));
        try {
            DataObject existing = BSPUtil.getPersistence().get(sq);
            Long userId = (Long) existing.getFirstValue("UsersInComputer", "COMPUTER_USER_ID");
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("IEActiveXZone"));
            Criteria cr1 = new Criteria(Column.getColumn("IEActiveXZone", "COMPUTER_USER_ID"), userId, QueryConstants.EQUAL);
            sq1.setCriteria(cr1);
            sq1.addJoin(new Join("IEActiveXZone", "IEMiscellaneousZone", new String[]{"COMPUTER_USER_ID"}, new String[]{"COMPUTER_USER_ID"}, Join.LEFT_JOIN));
            sq1.addJoin(new Join("IEMiscellaneousZone", "IEDownloadsZone", new String[]{"COMPUTER_USER_ID"}, new String[]{"COMPUTER_USER_ID"}, Join.LEFT_JOIN));
            sq1.addJoin(new Join("IEDownloadsZone", "IEUserAuthenticationZone", new String[]{"COMPUTER_USER_ID"}, new String[]{"COMPUTER_USER_ID"}, Join.LEFT_JOIN));
            sq1.addJoin(new Join("IEUserAuthenticationZone", "IEScriptingZone", new String[]{"COMPUTER_USER_ID"}, new String[]{"COMPUTER_USER_ID"}, Join.LEFT_JOIN));
            sq1.addJoin(new Join("IEScriptingZone", "IEDotNETFrameworkZone", new String[]{"COMPUTER_USER_ID"}, new String[]{"COMPUTER_USER_ID"}, Join.LEFT_JOIN));
            sq1.addSelectColumn(Column.getColumn("IEActiveXZone", "*"));
            sq1.addSelectColumn(Column.getColumn("IEMiscellaneousZone", "*"));
            sq1.addSelectColumn(Column.getColumn("IEDownloadsZone", "*"));
            sq1.addSelectColumn(Column.getColumn("IEUserAuthenticationZone", "*"));
            sq1.addSelectColumn(Column.getColumn("IEScriptingZone", "*"));
            sq1.addSelectColumn(Column.getColumn("IEDotNETFrameworkZone", "*"));
            DataObject existingZone = BSPUtil.getPersistence().get(sq1);
            return existingZone;

        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Inserts one Binaries row typed by binary_type, which defaults to 1, and puts the BINARY_ID
     * the row holds after the add into json as binary_id. Callers use that value as the key of the
     * entity row they create next, so a later call on the same json overwrites it.
     */
    public void addNewBinaries(JSONObject json) throws DataAccessException, JSONException{
    	Row binaries = new Row("Binaries");
    	DataObject dO = DataAccess.constructDataObject();
    	binaries.set("BINARY_TYPE", json.optInt("binary_type", 1));
    	dO.addRow(binaries);
    	DataAccess.add(dO);
    	json.put("binary_id", binaries.get("BINARY_ID"));
    }

    /**
     * Resolves ApplicationName to a Browsers row, ignoring case for the three known executables:
     * chrome.exe becomes Chrome, firefox.exe Firefox, iexplore.exe Internet Explorer, and any
     * other name is used as it stands. The BROWSER_ID found goes into json as BrowserId for the
     * group and extension steps that follow.
     */
    private void checkAndUpdateBrowserId(JSONObject json) throws Exception {
        Object bid = null;
        String name= json.getString("ApplicationName");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Browsers"));
        sq.addSelectColumn(new Column("Browsers", "BROWSER_ID"));	
        String browsername=name;
        if(name.equalsIgnoreCase("chrome.exe")){
            browsername = "Chrome";
	}else if(name.equalsIgnoreCase("firefox.exe")){
            browsername="Firefox";
	}else if(name.equalsIgnoreCase("iexplore.exe")){
            browsername="Internet Explorer";
	}else{
            browsername=name;
	}
        sq.setCriteria(new Criteria(Column.getColumn("Browsers", "BROWSER_NAME"), browsername, QueryConstants.EQUAL));
        DataObject dO = MDMUtil.getPersistence().get(sq);
        if(dO!=null)
        {
            bid = dO.getFirstValue("Browsers", "BROWSER_ID");
            json.put("BrowserId",bid);
        }
        else
        {
            // Only a null DataObject from the lookup reaches this branch.
            throw new Exception("Invalid Browser Detected - dO is Empty!!!");
        }

    }

    /**
     * Groups browsers by major version: ProductVersion 118.0.5993.70 gives 118, and a version
     * without dots is used whole. When BrowsersGroup has no row for this BrowserId and major
     * version, a new one is stored at once, keyed by a Binaries row of type 5; browser_version_id
     * then carries the group id in both cases.
     */
    private void checkAndUpdateBrowserVersionID(JSONObject browserDetails) throws JSONException, DataAccessException {
    	String version = browserDetails.getString("ProductVersion");
    	version = version.split("\\.")[0];
    	Criteria cr = new Criteria(new Column("BrowsersGroup", "BROWSER_ID"), browserDetails.get("BrowserId"), QueryConstants.EQUAL)
            .and(new Criteria(new Column("BrowsersGroup", "BROWSER_VERSION"), version, QueryConstants.EQUAL));
    	DataObject browserVersionGroup = DataAccess.get("BrowsersGroup", cr);
    	Row browserVersionRow = new Row("BrowsersGroup");
    	if(browserVersionGroup.isEmpty()){
            browserDetails.put("binary_type", 5);
            addNewBinaries(browserDetails);
            browserVersionRow.set("BROWSER_GROUP_ID", browserDetails.get("binary_id"));
            browserVersionRow.set("BROWSER_ID", browserDetails.get("BrowserId"));
            browserVersionRow.set("BROWSER_VERSION", version);
            browserVersionGroup.addRow(browserVersionRow);
            DataAccess.update(browserVersionGroup);
    	}else{
            // An existing group's row supplies BROWSER_GROUP_ID, and nothing is written.
            browserVersionRow =  browserVersionGroup.getRow("BrowsersGroup");
    	}
    	browserDetails.put("browser_version_id", browserVersionRow.get("BROWSER_GROUP_ID"));
    }

    /**
     * Normalises the reported default browser by substring, so Google Chrome becomes Chrome,
     * Internet Explorer 11 becomes Internet Explorer and Mozilla Firefox becomes Firefox, and then
     * looks up its BROWSER_ID. An unknown name returns true without writing; a known one inserts a
     * new DefaultBrowserInResource row at once. Both branches return true.
     */
    public boolean addOrUpdateDefaultBrowser(JSONObject json) throws Exception{
	Long resource_id= json.getLong("resource_id");
        String browserName= json.getString("DefaultBrowser");
        if (browserName.contains("Chrome")) {
            browserName = "Chrome";
        } else if (browserName.contains("Explorer")) {
            browserName = "Internet Explorer";
        } else if (browserName.contains("Firefox")) {
            browserName = "Firefox";
        }

        Long browser_id = (Long) DBUtil.getValueFromDB("Browsers", "BROWSER_NAME", browserName, "BROWSER_ID");

        if(browser_id == null){
            return true;
        }else {
                Row defaultBrowsersRow = new Row("DefaultBrowserInResource");
                defaultBrowsersRow.set("MANAGED_RESOURCE_ID", resource_id);
                defaultBrowsersRow.set("BROWSER_ID", browser_id);
                DataObject dO = DataAccess.constructDataObject();
                dO.addRow(defaultBrowsersRow);
                DataAccess.add(dO);
        }
        return true;
    }
    
    /**
     * Handles one browser entry of a report: resolves the browser id and version group, reuses or
     * creates the InstalledBrowsers application, adds the resource link to newdo, and then hands
     * plugins, extensions, downloads, settings and domains to their own methods. initializeDO must
     * have run for newdo and customerID, and initializeUserActivityDO for the download and domain
     * steps. It returns true or throws.
     */
    public boolean addOrUpdateBrowserDetails(JSONObject browserdetails) throws Exception{
    	Long resourceId = browserdetails.getLong("RESOURCE_ID");
    	checkAndUpdateBrowserId(browserdetails);
    	checkAndUpdateBrowserVersionID(browserdetails);
        // customerId goes into the JSON because getBrowserAppId filters on it and the
        // installed-browser row takes CUSTOMER_ID from it.
        browserdetails.put("customerId", this.customerID);
        browserdetails.put("bspBrowserVersion", browserdetails.optString("ProductVersion", ""));
        Row installedBrowser = this.populate(installedBrowserImpl, browserdetails);
        installedBrowser.set("CUSTOMER_ID", browserdetails.get("customerId"));
        // An existing InstalledBrowsers row for the same group, full version and customer supplies
        // APPLICATION_ID, and no row is added; otherwise a Binaries row of type 6 provides the new
        // id and the mapped row joins newdo.
        DataObject dO = getBrowserAppId(browserdetails);
        if(dO==null || dO.isEmpty()){
            browserdetails.put("binary_type", 6);
            this.addNewBinaries(browserdetails);
            installedBrowser.set("APPLICATION_ID", browserdetails.get("binary_id"));
            newdo.addRow(installedBrowser);
        }else{
            installedBrowser.set("APPLICATION_ID", dO.getFirstValue("InstalledBrowsers","APPLICATION_ID"));
        }
        // The ResourceToBrowserRel row is added to newdo on every call; addOrUpdatePluginDetails
        // reads its APPLICATION_ID and RES_BROWSER_ID, and a missing AccessTime is stored as -1.
        Row resourceToBrowser = new Row("ResourceToBrowserRel");
        resourceToBrowser.set("APPLICATION_ID",installedBrowser.get("APPLICATION_ID"));
        resourceToBrowser.set("MANAGED_RESOURCE_ID", resourceId);
        resourceToBrowser.set("LAST_ACCESS_TIME", browserdetails.optLong("AccessTime", -1l));
        newdo.addRow(resourceToBrowser);
        
        if(browserdetails.has("Plugins")) {
            JSONArray pluginDetails = browserdetails.optJSONArray("Plugins");
            addOrUpdatePluginDetails(resourceId, resourceToBrowser, pluginDetails);
        }
        
        // Extensions go through a separate request that carries the resource, the browser id as
        // browser_type, and UserName, which must be present or get throws.
        if(browserdetails.has("Extensions")) {
        	JSONArray extensionDetailsJSON=browserdetails.optJSONArray("Extensions");
            JSONObject requestJSON=new JSONObject();
            requestJSON.put("Extensions",extensionDetailsJSON);
            requestJSON.put("RESOURCE_ID",resourceId);
            requestJSON.put("browser_type",browserdetails.get("BrowserId"));
            requestJSON.put("UserName",browserdetails.get("UserName"));
        	addOrUpdateExtensionDetailsForBrowser(requestJSON);
        }
        
        if(browserdetails.has("Downloads")) {
            addDownloads(resourceId,browserdetails);
        }
        
        // Settings is copied before the resource and browser ids are added, and
        // addOrUpdateChromeSettings needs ContentSettings and PrivacySettings objects inside it.
        if(browserdetails.has("Settings")) {
        	JSONObject chromeSettings=new JSONObject();
        	JSONUtil.getInstance().putAll(chromeSettings,browserdetails.getJSONObject("Settings"));
        	chromeSettings.put("RESOURCE_ID",resourceId);
        	chromeSettings.put("browser_type",browserdetails.get("BrowserId"));
        	chromeSettings.put("UserName",browserdetails.get("UserName"));
        	BMPInvDataPopulator.getInstance().addOrUpdateChromeSettings(chromeSettings);
        }
        
        // Each domain entry is tagged with the browser id before addOrUpdateDomainDetail, which
        // stores it as BROWSER_TYPE.
        if(browserdetails.has("Domains")){
            JSONArray domainsArray=browserdetails.optJSONArray("Domains");
            for(int i=0;i<domainsArray.length();i++)
            {   
                JSONObject domainDetails = domainsArray.getJSONObject(i);
                domainDetails.put("browser_type", browserdetails.get("BrowserId"));
                addOrUpdateDomainDetail(resourceId, domainDetails);
            }
        }
        
        return true;
    }
    
    /**
     * Fans the Extensions array out to addOrUpdateExtensionDetailsInRes after copying RESOURCE_ID,
     * browser_type and UserName into each entry. That method returns only true or throws, so this
     * loop either finishes with true or passes the exception on. A missing Extensions array makes
     * optJSONArray return null, and length then throws.
     */
    public boolean addOrUpdateExtensionDetailsForBrowser(JSONObject extensionData) throws JSONException, ClassNotFoundException, InstantiationException, DataAccessException, IllegalAccessException{
    	JSONArray extensionArray = extensionData.optJSONArray("Extensions");
    	for(int i = 0; i < extensionArray.length(); i++)
    	{
    	
    		JSONObject extensionJSONObject = extensionArray.getJSONObject(i);
    		extensionJSONObject.put("RESOURCE_ID",extensionData.get("RESOURCE_ID"));
    		extensionJSONObject.put("browser_type", extensionData.get("browser_type"));
    		extensionJSONObject.put("UserName", extensionData.get("UserName"));
    		if(!BMPInvDataPopulator.getInstance().addOrUpdateExtensionDetailsInRes(extensionJSONObject))
    		{
    			return false;
    		}
    		
    	}
    	return true;
    }
    
    /**
     * Finds or creates the ExtensionGroups row for the extension's Id, browser type and customer.
     * A new group is built by the extensions mapper, keyed by a Binaries row of type 7 and stored
     * at once. Both extension_group_id and binary_id are then set to the group id, which is also
     * returned.
     */
    public Object addOrUpdateExtension(JSONObject extensionDetails) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException{

        DataObject extension = getExtensionAppId(extensionDetails.opt("Id"), extensionDetails);
        Row extensionDetail;
        if(extension.isEmpty()){
            extensionDetail = this.populate(extensions, extensionDetails);
            extensionDetails.put("binary_type", 7);
            this.addNewBinaries(extensionDetails);
            extensionDetail.set("EXTENSION_GROUP_ID", extensionDetails.get("binary_id"));
            extensionDetail.set("CUSTOMER_ID", extensionDetails.get("customer_id"));
            extension.addRow(extensionDetail);
            DataAccess.update(extension);
        }else{
            extensionDetail = extension.getFirstRow("ExtensionGroups");
        }
        extensionDetails.put("extension_group_id",extensionDetail.get("EXTENSION_GROUP_ID"));
        extensionDetails.put("binary_id",extensionDetail.get("EXTENSION_GROUP_ID"));
        return extensionDetail.get("EXTENSION_GROUP_ID");
    }
    
    /**
     * Prepares and stores one extension version. The name, description and short name are
     * HTML-encoded in full when the text from the first < onward matches <...>, so Ad <b>Block</b>
     * is encoded while 5 < 6 is kept; because . does not match line breaks, a tag split across
     * lines is not matched. ShortName falls back to the name when absent and to -- when empty, and
     * an empty Version becomes --.
     */
    public Object addOrUpdateExtensionDetails(JSONObject extensionDetailsJSON) throws JSONException, 
                DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException{
        String extensionName = extensionDetailsJSON.getString("ExtensionName");
        String extensionDescrip = extensionDetailsJSON.getString("Description");
        if(extensionName.contains("<") && extensionName.contains(">")){
            int tagStart= extensionName.indexOf("<");
            String str=extensionName.substring(tagStart);
            if(Pattern.matches("(.*)<(.*)>(.*)", str)){
                extensionName=IAMEncoder.encodeHTML(extensionName);
                extensionDetailsJSON.put("ExtensionName", extensionName);
            }
        }
        if(extensionDescrip.contains("<") && extensionDescrip.contains(">")){
            int tagStart= extensionDescrip.indexOf("<");
            String str=extensionDescrip.substring(tagStart);
            if(Pattern.matches("(.*)<(.*)>(.*)", str)){
                extensionDescrip=IAMEncoder.encodeHTML(extensionDescrip);
                extensionDetailsJSON.put("Description", extensionDescrip);
            }
        }
        if(!extensionDetailsJSON.has("ShortName")){
            extensionDetailsJSON.put("ShortName", extensionName);
        }else if(extensionDetailsJSON.getString("ShortName").isEmpty()){
            extensionDetailsJSON.put("ShortName", "--");
        }else if(extensionDetailsJSON.getString("ShortName").contains("<") && extensionDetailsJSON.getString("ShortName").contains(">")){
                int tagStart= extensionDetailsJSON.getString("ShortName").indexOf("<");
                String str=extensionDetailsJSON.getString("ShortName").substring(tagStart);
                if(Pattern.matches("(.*)<(.*)>(.*)", str)){
                    extensionDetailsJSON.put("ShortName", IAMEncoder.encodeHTML(extensionDetailsJSON.getString("ShortName")));
                }
            }
        if(extensionDetailsJSON.getString("Version").isEmpty()){
            extensionDetailsJSON.put("Version", "--");
        }
        // A found ExtensionDetails row is reused; otherwise a Binaries row of type 8 supplies
        // EXTENSION_ID, DETECTED_TIME is set to now and the row is stored at once. extension_id
        // and the return value carry the id in both cases.
        DataObject dO = this.getExtensionId(extensionDetailsJSON);
        Row installedExtensions;
        if(dO!=null && !dO.isEmpty())
        {
            installedExtensions = dO.getFirstRow("ExtensionDetails");
        }else
        {
            extensionDetailsJSON.put("binary_type", 8);
            this.addNewBinaries(extensionDetailsJSON);
            installedExtensions = this.populate(extensionDetails, extensionDetailsJSON);
            installedExtensions.set("DETECTED_TIME", System.currentTimeMillis());
            installedExtensions.set("EXTENSION_ID", extensionDetailsJSON.get("binary_id"));
            dO.addRow(installedExtensions);
            DataAccess.add(dO);
        }
        extensionDetailsJSON.put("extension_id",installedExtensions.get("EXTENSION_ID"));
        return installedExtensions.get("EXTENSION_ID");
    }
    
    /**
     * Links one reported extension to the resource. Order matters: addOrUpdateExtension sets
     * extension_group_id, addOrUpdateExtensionDetails uses it and sets extension_id, and then the
     * two mapper rows join newdo. The first row's RES_TO_EXTN_ID is passed on as res_to_extension
     * to the second row and to the permission rows. It returns true or throws.
     */
    public boolean addOrUpdateExtensionDetailsInRes(JSONObject extensionDetailJSON) throws JSONException, ClassNotFoundException, InstantiationException, DataAccessException, IllegalAccessException{
        Long resourceId = extensionDetailJSON.getLong("RESOURCE_ID");
        extensionDetailJSON.put("customer_id", this.customerID);
        // browser_type is rewritten as an int so the later lookups and mapper rows all see one
        // type; getInt throws when it is missing or not numeric.
        extensionDetailJSON.put("browser_type",extensionDetailJSON.getInt("browser_type"));
        this.addOrUpdateExtension(extensionDetailJSON);  
        extensionDetailJSON.put("resource_id", resourceId);
        this.addOrUpdateExtensionDetails(extensionDetailJSON);
        Row resourceToExt = this.populate(extensionToResource, extensionDetailJSON);
        newdo.addRow(resourceToExt);
        extensionDetailJSON.put("res_to_extension", resourceToExt.get("RES_TO_EXTN_ID"));
        Row resourceToExtension = this.populate(extensionToResourceDetails, extensionDetailJSON);
        newdo.addRow(resourceToExtension);
        this.updateExtensionPermission(extensionDetailJSON);
        this.updateExtensionPermissionInRes(extensionDetailJSON);
        return true;
    }
    
     /**
      * Records, per extension group, which known permissions have been seen. Each reported
      * permission that matches an ExtensionPermissions PERMISSIONS value and is not yet in
      * DetectedExtensionPermission for the group becomes a new row, written directly rather than
      * through newdo, and unknown permission strings are skipped. The detected rows are read once
      * before the loop, so a permission listed twice in one report yields two rows. Any exception
      * is caught here and not passed on.
      */
     public void updateExtensionPermission(JSONObject extensionDetailJSON) throws JSONException {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
            sq.addSelectColumn(new Column("ExtensionPermissions", "*"));
            DataObject dataObject = BSPUtil.getPersistence().get(sq);
            SelectQuery detectedPermissionQuery = new SelectQueryImpl(Table.getTable("DetectedExtensionPermission"));
            detectedPermissionQuery.setCriteria(new Criteria(new Column("DetectedExtensionPermission", "EXTENSION_GROUP_ID"), extensionDetailJSON.get("extension_group_id"), QueryConstants.EQUAL));
            detectedPermissionQuery.addSelectColumn(new Column(null, "*"));
            DataObject detectedPermissionDO = DataAccess.get(detectedPermissionQuery);
            DataObject dO = DataAccess.constructDataObject();
            JSONArray permissions = extensionDetailJSON.getJSONArray("Permissions");
            for (int i = 0; i < permissions.length(); i++) {
                Row permission = new Row("DetectedExtensionPermission");
                Criteria cr = new Criteria(new Column("ExtensionPermissions", "PERMISSIONS"), permissions.get(i), QueryConstants.EQUAL);
                Row per = dataObject.getRow("ExtensionPermissions", cr);
                if (per != null) {
                    Object permissionID = per.get("PERMISSIONS_ID");
                    Criteria permissionAlreadyConfigured = new Criteria(new Column("DetectedExtensionPermission", "EXTN_PERMISSIONS"), permissionID, QueryConstants.EQUAL);
                    Row alreadyConfRow = detectedPermissionDO.getRow("DetectedExtensionPermission", permissionAlreadyConfigured);
                    if (alreadyConfRow == null) {
                        permission.set("EXTN_PERMISSIONS", permissionID);
                        permission.set("EXTENSION_GROUP_ID", extensionDetailJSON.get("extension_group_id"));
                        dO.addRow(permission);
                    }
                }
            }
            BSPUtil.getPersistence().add(dO);
        } catch (Exception ex) {
            ex.getCause();
        }
    }
     
     /**
      * Copies RESOURCE_ID and browser_type into the ContentSettings and PrivacySettings objects as
      * resource_id and browser_type, maps each object to its row and adds both rows to newdo; a
      * missing object or id throws JSONException.
      */
     public boolean addOrUpdateChromeSettings(JSONObject chromeSettings) throws DataAccessException, JSONException, InstantiationException, IllegalAccessException, ClassNotFoundException{
         chromeSettings.getJSONObject("ContentSettings").put("resource_id", chromeSettings.getLong("RESOURCE_ID"));
         chromeSettings.getJSONObject("ContentSettings").put("browser_type", chromeSettings.getLong("browser_type"));         
         Row chromecontentSetting = this.populate(chromeContentSettings, chromeSettings.getJSONObject("ContentSettings"));
         newdo.addRow(chromecontentSetting);
         chromeSettings.getJSONObject("PrivacySettings").put("resource_id", chromeSettings.getLong("RESOURCE_ID"));
         chromeSettings.getJSONObject("PrivacySettings").put("browser_type", chromeSettings.getLong("browser_type"));         
         Row chromePrivacySetting = this.populate(chromePrivacySettings, chromeSettings.getJSONObject("PrivacySettings"));
         newdo.addRow(chromePrivacySetting);
         return true;
     }
     
     /**
      * Adds one InstalledExtensionPermissionsInResource row to newdo for each reported permission
      * that matches a known PERMISSIONS value, linked through res_to_extension. Unknown strings
      * are skipped, and any exception is caught and not passed on.
      */
     public void updateExtensionPermissionInRes(JSONObject extensionDetailJSON) throws JSONException {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
            sq.addSelectColumn(new Column("ExtensionPermissions", "*"));
            DataObject dataObject = BSPUtil.getPersistence().get(sq);
            JSONArray permissions = extensionDetailJSON.getJSONArray("Permissions");
            for (int i = 0; i < permissions.length(); i++) {
                Row permission = new Row("InstalledExtensionPermissionsInResource");
                Criteria cr = new Criteria(new Column("ExtensionPermissions", "PERMISSIONS"), permissions.get(i), QueryConstants.EQUAL);
                Row per = dataObject.getRow("ExtensionPermissions", cr);
                if (per != null) {
                    permission.set("EXTN_PERMISSIONS", per.get("PERMISSIONS_ID"));
                    permission.set("RES_TO_EXTN_ID", extensionDetailJSON.get("res_to_extension"));
                    newdo.addRow(permission);
                }
            }
        } catch (Exception ex) {
            ex.getCause();
        }
    }

    /**
     * Maps json with the given mapper and adds the resulting row to newdo; it always returns true.
     */
    public boolean addOrUpdateExtensionDetails(Long resourceId,JsonTableMapper jm,JSONObject json) throws JSONException, DataAccessException{
        Row dataFromExtensions = JsonDataPopulator.populate(jm, json);
        newdo.addRow(dataFromExtensions);
        return true;
    }
    /**
     * Maps a zone entry with the given mapper and adds the row to newdo; it always returns true.
     */
    public boolean addorUpdateZoneDetails(Long resourceId,JsonTableMapper jm,JSONObject zd) throws JSONException, DataAccessException{
        Row zoneRow=JsonDataPopulator.populate(jm, zd);
         newdo.addRow(zoneRow);
        return true;
    }

    /**
     * Processes each plugin entry, then deletes the browser entry's ResourceToPluginRel rows whose
     * ids were not confirmed in this report. An id counts as confirmed only when
     * updatePlugininResource found and updated an existing row and set avail_res_plug_id. For
     * example, persisted relations 11, 12 and 13, with plugins updating 11 and 13, delete 12; new
     * plugins still pending in newdo are not in the table yet and stay untouched.
     */
    public boolean addOrUpdatePluginDetails(Long resourceId,Row browserInRes,JSONArray pd) throws Exception{
        JSONArray pluginIdsArray = new JSONArray();
        for(int i=0;i<pd.length();i++){
            addOrUpdatePluginDetails(resourceId, browserInRes, pd.getJSONObject(i));
            // pd.getJSONObject(i) returns the same object that the call above filled in, which is
            // how avail_res_plug_id becomes visible here.
            JSONObject jsonObject = pd.getJSONObject(i);
            if(jsonObject.has("avail_res_plug_id")){
                pluginIdsArray.put(jsonObject.getLong("avail_res_plug_id"));
            }
        }
        Object res_browser_id = browserInRes.get("RES_BROWSER_ID");
        // The delete runs only when RES_BROWSER_ID holds a Long.
        if(res_browser_id instanceof Long){
            // Drop plugin relations of this browser that were not reported again
            DeleteQuery dq= new DeleteQueryImpl("ResourceToPluginRel");
            dq.addJoin(new Join("ResourceToPluginRel", "ResourceToBrowserPluginRel", new String[]{}, new String[]{}, Join.INNER_JOIN));
            dq.setCriteria(new Criteria(new Column("ResourceToBrowserPluginRel", "RES_BROWSER_ID"), res_browser_id, QueryConstants.EQUAL)
            .and(new Criteria(new Column("ResourceToPluginRel", "RESOURCE_PLUGIN_REL_ID"), com.adventnet.sym.server.mdm.util.JSONUtil.getInstance().convertJSONArrayTOList(pluginIdsArray).toArray(), QueryConstants.NOT_IN)));
            DataAccess.delete(dq);
        }
        return true;
    }
    
     /**
      * Upserts the UsersInComputer row matched by resource and UserName, filling absent fields
      * with defaults such as SYSTEM, DEFAULT and UNKNOWN. A found row lends its COMPUTER_USER_ID
      * and the difference between the stored and new rows is written; otherwise the new row is
      * added. Writes go straight to persistence rather than through newdo, and failures are logged
      * and rethrown.
      */
     public boolean addOrUpdateUserDetails(JSONObject pd) throws Exception {
        try {
            String username = pd.optString("UserName", "SYSTEM");
            String domain = pd.optString("Domain", "DEFAULT");
            Long computerId = pd.optLong("RESOURCE_ID", -1l);
            Integer accountType = pd.optInt("accountType", -1);
            String fullName = pd.optString("FullName", "No Name");
            String sid = pd.optString("SID", "");
            String name = pd.optString("Name", "--");
            String sidType = pd.optString("SID_TYPE", "");
            String status = pd.optString("STATUS", "UNKNOWN");
            SelectQuery sq = new SelectQueryImpl(new Table("UsersInComputer"));
            Criteria cr = new Criteria(Column.getColumn("UsersInComputer", "MANAGED_RESOURCE_ID"), computerId, QueryConstants.EQUAL);
            Criteria cr2 = new Criteria(Column.getColumn("UsersInComputer", "NAME"), username, QueryConstants.EQUAL);
            sq.setCriteria(cr.and(cr2));
            sq.addSelectColumn(Column.getColumn("UsersInComputer", "*"));
            DataObject dataObject = BSPUtil.getPersistence().get(sq);
            Row userDetails = new Row("UsersInComputer");
            userDetails.set("ACCOUNT_TYPE", accountType);
            userDetails.set("MANAGED_RESOURCE_ID", computerId);
            userDetails.set("DOMAIN", domain);
            userDetails.set("FULL_NAME", fullName);
            userDetails.set("USER_SID", sid);
            userDetails.set("USER_SID_TYPE", sidType);
            userDetails.set("STATUS", status);
            userDetails.set("NAME", username);
            userDetails.set("DEFAULT_USER", pd.optBoolean("DefaultUser",true));
            DataObject dO = BSPUtil.getPersistence().constructDataObject();
            if (!dataObject.isEmpty()) {
                userDetails.set("COMPUTER_USER_ID", dataObject.getFirstValue("UsersInComputer", "COMPUTER_USER_ID"));
                dO.addRow(userDetails);
                BSPUtil.getPersistence().update(dataObject.diff(dO));
            } else {
                dO.addRow(userDetails);
                BSPUtil.getPersistence().add(dO);
            }
            return true;
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "User Data Population error due to \n\n" + e.getCause());
        	throw e;
        }   
    }

    /**
     * Adds to newdo a PluginToMimeType row for each reported MIME type of the plugin that is
     * neither persisted nor already pending, so the same plugin and type reported by two browsers
     * in one run yields one row. updateBrowserPluginForResource relies on these rows being
     * present.
     */
    private void updatePluginMimeType(Object pluginId, JSONObject pluginData) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException {
        //update the plugin mime type rel
        List mimetypes = com.adventnet.sym.server.mdm.util.JSONUtil.getInstance().convertJSONArrayTOList((JSONArray) pluginData.get("MimeType"));
        DataObject alreadyDetectedMimes = getPluginMimeId(mimetypes,pluginId);
        for (int i = 0; i < mimetypes.size(); i++) {
            Row pluginMime = new Row("PluginToMimeType");
            pluginMime.set("INSTALLED_PLUGIN_ID", pluginId);
            pluginMime.set("MIME_TYPE", mimetypes.get(i));
            Criteria crtr = new Criteria(Column.getColumn("PluginToMimeType", "INSTALLED_PLUGIN_ID"), pluginId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("PluginToMimeType", "MIME_TYPE"),mimetypes.get(i), QueryConstants.EQUAL, true));
            if (alreadyDetectedMimes == null || alreadyDetectedMimes.getRow("PluginToMimeType", crtr)==null) {
                if(newdo.getRow("PluginToMimeType", crtr)==null){
                    newdo.addRow(pluginMime);   
                }
            } 

        }
    }
    
    /**
     * Finds or prepares the plugin's ResourceToPluginRel row. Architecture, compared without case,
     * maps 64-bit to 64, 32-bit and 64-bit to 96 (32 plus 64), and anything else, including
     * absence, to 32. An existing row is updated in the database at once and its id recorded as
     * avail_res_plug_id; a new row joins newdo unless one for the same plugin and resource is
     * pending, in which case that pending row is returned in place of the one built here.
     */
    private Row updatePlugininResource(JSONObject pluginDetails) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException{
        Long resourceId = pluginDetails.getLong("resource_id");
        Object pluginId = pluginDetails.get("plugin_id");
        String signature = pluginDetails.optString("signature", "--");
        Long lastAccessTime = pluginDetails.optLong("last_access_time", -1l);
        DataObject resourcePluginDataObject = getResourcePluginId(resourceId,pluginId);
        Long resourcePluginId= -1l;
        Row pluginInResource = new Row("ResourceToPluginRel");
        if (resourcePluginDataObject!=null && !resourcePluginDataObject.isEmpty()) {
            pluginInResource= resourcePluginDataObject.getFirstRow("ResourceToPluginRel");
            resourcePluginId = (Long) pluginInResource.get("RESOURCE_PLUGIN_REL_ID");
        }
        pluginInResource.set("INSTALLED_PLUGIN_ID", pluginId);
        pluginInResource.set("MANAGED_RESOURCE_ID", resourceId);
        String arch = pluginDetails.optString("Architecture","32-bit");
        int architecture = 32;
        if(arch.equalsIgnoreCase("64-bit")){
            architecture=64;
        }else if(arch.equalsIgnoreCase("32-bit and 64-bit")){
            architecture += 64;
        }
        pluginInResource.set("ARCHITECTURE", architecture);
        // LAST_ACCESS_TIME is overwritten only when the report gave one, so an existing value
        // survives a report without it.
        if(lastAccessTime!= -1l){
           pluginInResource.set("LAST_ACCESS_TIME", lastAccessTime); 
        }
        pluginInResource.set("SIGNATURE", signature);
        Criteria crtr = new Criteria(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"), pluginId, QueryConstants.EQUAL)
        .and(new Criteria(Column.getColumn("ResourceToPluginRel", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        if(resourcePluginId!=-1l){
            pluginInResource.set("RESOURCE_PLUGIN_REL_ID", resourcePluginId);
            resourcePluginDataObject.updateRow(pluginInResource);
            DataAccess.update(resourcePluginDataObject);
            pluginDetails.put("avail_res_plug_id", resourcePluginId);
        }else{
            if(newdo.getRow("ResourceToPluginRel", crtr)==null){
                newdo.addRow(pluginInResource);
            }
            else{
                pluginInResource=newdo.getRow("ResourceToPluginRel", crtr);
            }
        }
        return pluginInResource;
    }
    
    /**
     * Returns a BrowserPluginRel row for the pair. When one exists, only its id is set on the
     * local row and nothing is written; otherwise the row joins newdo unless the same pair is
     * already pending.
     */
    private Row updateBrowserPlugins(Object browserId,Object pluginId) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException{
        Row BrowserPlugin = new Row("BrowserPluginRel");
        BrowserPlugin.set("APPLICATION_ID",browserId);
        BrowserPlugin.set("INSTALLED_PLUGIN_ID",pluginId);
        Long browserPluginId = getBrowserPluginId(browserId, pluginId);
        Criteria crtr =new Criteria(Column.getColumn("BrowserPluginRel", "APPLICATION_ID"), BrowserPlugin.get("APPLICATION_ID"), QueryConstants.EQUAL)
        .and(new Criteria(Column.getColumn("BrowserPluginRel", "INSTALLED_PLUGIN_ID"), pluginId, QueryConstants.EQUAL));
        if(browserPluginId!=-1l){
            BrowserPlugin.set("BROWSER_PLUGIN_REL_ID",browserPluginId);
        }else{
            if(newdo.getRow("BrowserPluginRel", crtr)==null){
                 newdo.addRow(BrowserPlugin);
            }
        }
        return BrowserPlugin;
    }
    
    /**
     * Adds one ResourceToBrowserPluginMimeRel row per reported MIME type, tied to
     * res_browser_plug_id, with MIME_ID taken from the persisted PluginToMimeType row when one is
     * found. No duplicate check is made, so a type listed twice gives two rows.
     */
    private void updateBrowserPluginForResource(Row browserInRes,JSONObject json) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException{ 
        List detectedMimes = com.adventnet.sym.server.mdm.util.JSONUtil.getInstance().convertJSONArrayTOList(json.getJSONArray("MimeType"));
        DataObject detectedMimeObject = getPluginMimeId(detectedMimes,json.get("pluginId"));
        for(int i=0;i<detectedMimes.size();i++){
            Row BrowserPluginMimeRow = new Row("ResourceToBrowserPluginMimeRel");
            Criteria crtr = new Criteria(new Column("PluginToMimeType", "MIME_TYPE"),detectedMimes.get(i),QueryConstants.EQUAL);
            if (detectedMimeObject!=null && detectedMimeObject.getRow("PluginToMimeType", crtr)!=null) {
            BrowserPluginMimeRow.set("MIME_ID",detectedMimeObject.getValue("PluginToMimeType", "PLUGIN_MIME_TYPE_ID", crtr));
            } else {
            // The pending PluginToMimeType row of this type that updatePluginMimeType added for this plugin.
            BrowserPluginMimeRow.set("MIME_ID", newdo.getValue("PluginToMimeType", "PLUGIN_MIME_TYPE_ID", crtr.and(new Criteria(new Column("PluginToMimeType", "INSTALLED_PLUGIN_ID"), json.get("pluginId"), QueryConstants.EQUAL))));
            }
            BrowserPluginMimeRow.set("RES_TO_BROWS_PLUGIN_REL_ID", json.get("res_browser_plug_id"));
            newdo.addRow(BrowserPluginMimeRow);
        }
    
    }
    
    public Long addApplications(JSONObject pluginData) throws JSONException, DataAccessException{
        SelectQuery sq;
        Criteria cr = new Criteria(
                        new Column("Applications", "APP_NAME"),
                        pluginData.get("ProductName"),
                        QueryConstants.EQUAL)
                    .and(new Criteria(new Column("Applications", "APP_VERSION"),
                        pluginData.get("ProductVersion"),
                        QueryConstants.EQUAL));
        
        sq = new SelectQueryImpl(Table.getTable("Applications"));
        DataObject dO = BSPUtil.getPersistence().get(sq);
        return null;
        
    }
    
    /**
     * Resolves one plugin through three levels: a PluginGroups row per GUID, type and customer, a
     * PluginVersionGroups row per major version, and a PluginDetails row per full FileVersion.
     * Each level reuses a row from the database result, then a pending one in newdo, and only then
     * creates one keyed by a new Binaries row of type 100, 101 or 10. The resolved plugin is then
     * linked to the resource, the browser application, the resource's browser entry and its MIME
     * types.
     */
    public boolean addOrUpdatePluginDetails(Long resourceId,Row browserInRes, JSONObject pluginData)
    			throws ClassNotFoundException, 
                       InstantiationException, 
                       JSONException, 
                       IllegalAccessException, 
                       DataAccessException {
        // Type defaults to Plugins and is part of the group key.
        if(!pluginData.has("Type")){
            pluginData.put("Type", "Plugins");
        }
        pluginData.put("customer_id",this.customerID);
        
    	// FileVersion is required; 11.2.202 gives major_version 11.
    	pluginData.put("major_version",pluginData.getString("FileVersion").split("\\.")[0]);
        
        // GuidName is HTML-encoded in full when the text from its first < onward matches <...>, as
        // for extension names.
        if(pluginData.has("GuidName")) {
            String guidName=pluginData.getString("GuidName");
            if(guidName.contains("<") && guidName.contains(">")){
                int tagStart= guidName.indexOf("<");
                String str=guidName.substring(tagStart);
                if(Pattern.matches("(.*)<(.*)>(.*)", str)){
                    guidName=IAMEncoder.encodeHTML(guidName);
                }
            }
            pluginData.put("GuidName", guidName);
        }
        
        Criteria clsIdAndTypeCriteria=new Criteria(Column.getColumn("PluginGroups", "CLS_ID"), pluginData.getString("GUID"), QueryConstants.EQUAL, Boolean.FALSE)
                .and(new Criteria(new Column("PluginGroups", "PLUGIN_TYPE"), pluginData.get("Type"), QueryConstants.EQUAL));
        
        Criteria customerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), this.customerID, QueryConstants.EQUAL);
        
        Criteria pluginGroupCustomerCri = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), this.customerID, QueryConstants.EQUAL);
        
        Criteria pluginMinorVersionCriteria = new Criteria(Column.getColumn("PluginDetails", "MINOR_PLUGIN_VERSION"),
                                                    pluginData.getString("FileVersion"),
                                                    QueryConstants.EQUAL);
      
        Criteria pluginMajorVersionCriteria = new Criteria(
                Column.getColumn("PluginVersionGroups", "MAJOR_PLUGIN_VERSION"),
                                                    pluginData.getString("FileVersion").split("\\.")[0],
                                                    QueryConstants.EQUAL);
        
        pluginMajorVersionCriteria.and(clsIdAndTypeCriteria).and(customerCriteria).and(pluginMinorVersionCriteria);
        
        SelectQuery sq= new SelectQueryImpl(Table.getTable("PluginGroups"));
        sq.addJoin(new Join("PluginGroups","PluginVersionGroups", new String[]{"PLUGIN_GROUP_ID"}, 
                            new String[]{"PLUGIN_GROUP_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("PluginVersionGroups", "PluginDetails", new String[]{"PLUGIN_VERSION_GROUP_ID"},
                                   new String[]{"PLUGIN_VERSION_GROUP_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column(null,"*"));
        // The query keeps groups for this GUID, type and customer, together with their left-joined
        // version groups and details.
        sq.setCriteria(clsIdAndTypeCriteria.and(customerCriteria).and(pluginGroupCustomerCri));
        DataObject dO = BSPUtil.getPersistence().get(sq);
        Row pluginClsGroup;
        if(dO!=null && !dO.isEmpty() && dO.containsTable("PluginGroups")){
            pluginClsGroup = dO.getFirstRow("PluginGroups");
        }else{
            // A group created earlier in this run for the same GUID and type is reused, so two
            // browsers that report the same plugin share one new group.
            if (newdo.containsTable("PluginGroups") && newdo.getRow("PluginGroups", clsIdAndTypeCriteria) != null) {
                pluginClsGroup = newdo.getRow("PluginGroups", clsIdAndTypeCriteria);
            } else {
                // A new group takes a Binaries id of type 100 and is mapped from pluginData, which
                // now carries binary_id.
                pluginData.put("binary_type", 100);
                this.addNewBinaries(pluginData);
                pluginClsGroup = this.populate(pluginClsImpl, pluginData);
                newdo.addRow(pluginClsGroup);
            }
            
        }
        // pluginData is handed to the version and details mappers only after cls_group_id is set.
        pluginData.put("cls_group_id", pluginClsGroup.get("PLUGIN_GROUP_ID"));
        
        Criteria groupIDCriteria = new Criteria(
                new Column("PluginVersionGroups", "PLUGIN_GROUP_ID"),
                pluginClsGroup.get("PLUGIN_GROUP_ID"), QueryConstants.EQUAL);
        
        Row pluginMajorRow = null;
        // A version group is looked up by major version and group id, first in the database result
        // and then among pending rows, before a new one is made.
        if(dO!=null && !dO.isEmpty() && dO.containsTable("PluginVersionGroups")){
            pluginMajorRow = dO.getRow("PluginVersionGroups", pluginMajorVersionCriteria.and(groupIDCriteria));
        }
        if(pluginMajorRow==null){
            if(pluginMajorRow==null && newdo.containsTable("PluginVersionGroups") && newdo.getRow("PluginVersionGroups", 
                         pluginMajorVersionCriteria.and(groupIDCriteria)) != null){
                pluginMajorRow = newdo.getRow("PluginVersionGroups", 
                         pluginMajorVersionCriteria.and(groupIDCriteria));
            }else{
                pluginData.put("binary_type", 101);
                this.addNewBinaries(pluginData);
                pluginMajorRow = this.populate(pluginVersionImpl, pluginData);
                newdo.addRow(pluginMajorRow);
            }
        }
        pluginData.put("version_group_id", pluginMajorRow.get("PLUGIN_VERSION_GROUP_ID"));

        Criteria pluginVersionCriteria = new Criteria(
                   new Column("PluginDetails", "PLUGIN_VERSION_GROUP_ID"),
                   pluginMajorRow.get("PLUGIN_VERSION_GROUP_ID"), QueryConstants.EQUAL);
        
         Row pluginMinorRow = null;
        // Details are matched by full FileVersion within the version group, again first in the
        // database result and then in newdo.
        if(dO!=null && !dO.isEmpty() && dO.containsTable("PluginDetails")){
            pluginMinorRow = dO.getRow("PluginDetails", pluginMinorVersionCriteria.and(pluginVersionCriteria));
        }
        if(pluginMinorRow==null){
            if(pluginMinorRow==null && newdo.containsTable("PluginDetails") && newdo.getRow("PluginDetails", 
                           pluginMinorVersionCriteria.and(pluginVersionCriteria)) !=null ){
                pluginMinorRow = newdo.getRow("PluginDetails", 
                           pluginVersionCriteria.and(pluginMinorVersionCriteria));
            }else{
                pluginData.put("binary_type", 10);
                this.addNewBinaries(pluginData);
                pluginMinorRow = this.populate(pluginDetailsImpl, pluginData);
                // DETECTED_TIME records when this plugin version was first stored.
                pluginMinorRow.set( "DETECTED_TIME", System.currentTimeMillis());
                newdo.addRow(pluginMinorRow);
            }
        }
		
	// The resource-level link gets the plugin id, a signature defaulting to unknown, and
	// LastAccessedDate defaulting to -1.
	JSONObject pluginInResJSON = new JSONObject();
	pluginInResJSON.put("plugin_id",pluginMinorRow.get("PLUGIN_ID"));
	pluginInResJSON.put("resource_id",resourceId);
	pluginInResJSON.put("signature",pluginData.optString("Signature", "unknown"));
	pluginInResJSON.put("last_access_time", pluginData.optLong("LastAccessedDate",-1l));
	Row ResToPluginRow = updatePlugininResource(pluginInResJSON);
	// The browser-level BrowserPluginRel link uses the browser row's APPLICATION_ID.
	updateBrowserPlugins(browserInRes.get("APPLICATION_ID"), pluginMinorRow.get("PLUGIN_ID"));
	// resource_to_plugin_id is the id of the pending or updated ResourceToPluginRel row.
	pluginData.put("resource_to_plugin_id",ResToPluginRow.get("RESOURCE_PLUGIN_REL_ID"));
	
	// The resource's browser entry and the resource-plugin relation identify this row, Status
	// defaults to Enabled, and a pending row with the same pair is reused instead of adding
	// another.
	Row BrowserPlugin = new Row("ResourceToBrowserPluginRel");
        BrowserPlugin.set("STATUS",pluginData.optString("Status","Enabled"));
        BrowserPlugin.set("RES_BROWSER_ID", browserInRes.get("RES_BROWSER_ID"));
        BrowserPlugin.set("RESOURCE_PLUGIN_REL_ID", pluginData.get("resource_to_plugin_id"));
        Criteria crtr1 = new Criteria(new Column("ResourceToBrowserPluginRel", "RES_BROWSER_ID"),BrowserPlugin.get("RES_BROWSER_ID"),QueryConstants.EQUAL);
        crtr1 = crtr1.and(new Criteria(new Column("ResourceToBrowserPluginRel", "RESOURCE_PLUGIN_REL_ID"),BrowserPlugin.get("RESOURCE_PLUGIN_REL_ID"),QueryConstants.EQUAL));
        if(newdo.getRow("ResourceToBrowserPluginRel", crtr1)==null){
            newdo.addRow(BrowserPlugin);
        }else{
            BrowserPlugin=newdo.getRow("ResourceToBrowserPluginRel", crtr1);
        }
	// updateBrowserPluginForResource reads res_browser_plug_id and pluginId, and
	// updatePluginMimeType must run before it so the pending MIME rows exist.
	pluginData.put("res_browser_plug_id", BrowserPlugin.get("RES_TO_BROWS_PLUGIN_REL_ID"));
        if(pluginData.has("MimeType")){
            updatePluginMimeType(pluginMinorRow.get("PLUGIN_ID"),pluginData);
            pluginData.put("pluginId", pluginMinorRow.get("PLUGIN_ID"));
            updateBrowserPluginForResource(browserInRes,pluginData);
        }
        return true;
    }
        
    /**
     * Inserts one Sites row typed by site_type and writes its SITE_ID back as site_id, in the same
     * way addNewBinaries returns binary_id.
     */
    public void addNewSites(JSONObject json) throws JSONException, DataAccessException{
        Row sitesRow = new Row("Sites");
        sitesRow.set("SITE_TYPE",json.get("site_type"));
        DataObject dO = DataAccess.constructDataObject();
        dO.addRow(sitesRow);
        DataAccess.add(dO);
        json.put("site_id", sitesRow.get("SITE_ID"));
    }
    
    /**
     * Records a visit summary for one domain and browser on the resource; an empty Domain is
     * skipped and still returns true. The domain is registered for the current customer through
     * WebDomainsUtil.addWebDomain, whose result becomes WEB_DOMAIN_ID. A persisted row is updated
     * at once; otherwise the row is merged into useractivitydo. Failures are logged and rethrown.
     */
    public boolean addOrUpdateDomainDetail(Long resourceId,JSONObject domainDetails) throws Exception{
        try{
            if(!domainDetails.getString("Domain").isEmpty()){
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("webdomain", domainDetails.getString("Domain"));
                requestJSON.put("customer_id", this.customerID);
                domainDetails.put("site_id",new WebDomainsUtil().addWebDomain(requestJSON));
                Row resToWebDomain = new Row("ResourceToWebDomains");
                // A new row takes No_of_Visits as given, defaulting to 0, and UPDATED_TIME falls
                // back to now when lastVisitTime is absent.
                resToWebDomain.set("ZONE", domainDetails.optInt("zone", -1));
                resToWebDomain.set("NO_OF_VISITS", domainDetails.optInt("No_of_Visits"));
                resToWebDomain.set("LAST_VISIT", domainDetails.optLong("lastVisitTime", -1l));
                resToWebDomain.set("UPDATED_TIME", domainDetails.optLong("lastVisitTime", System.currentTimeMillis()));
                resToWebDomain.set("WEB_DOMAIN_ID", domainDetails.get("site_id"));
                resToWebDomain.set("MANAGED_RESOURCE_ID", resourceId);
                resToWebDomain.set("BROWSER_TYPE", domainDetails.optLong("browser_type"));
                Long resToWebId = -1l;
      	        DataObject dO = null;
                // A site_id of -1 skips the database lookup and goes straight to the in-memory
                // path.
                if( ((Long) domainDetails.get("site_id")) != -1l){
                  dO = getResWebDomainId(resToWebDomain);
                  if(dO!=null && !dO.isEmpty()){                  
                      resToWebId = (Long) dO.getFirstRow("ResourceToWebDomains").get("RES_TO_WEBDOMAIN_ID");
                  }
                }
                // Visits accumulate: a stored count of 5 and a report of 3 give 8, and a missing
                // No_of_Visits adds 1 here, unlike the 0 a new row gets.
                if(resToWebId != -1l){
                    resToWebDomain.set("RES_TO_WEBDOMAIN_ID", resToWebId);
                    resToWebDomain.set("NO_OF_VISITS", (Integer)dO.getFirstRow("ResourceToWebDomains").get("NO_OF_VISITS")+domainDetails.optInt("No_of_Visits", 1));
                    resToWebDomain.set("ZONE", domainDetails.optInt("zone", -1));
                    dO.updateRow(resToWebDomain);
                    DataAccess.update(dO);
                }else{
                     // Rows in useractivitydo are matched by domain and browser type only, since
                     // it holds this resource's rows; a match has its visits added and its zone
                     // replaced, and otherwise the new row is added.
                     Row rw=useractivitydo.getRow("ResourceToWebDomains",new Criteria(new Column("ResourceToWebDomains","WEB_DOMAIN_ID"),domainDetails.get("site_id"),QueryConstants.EQUAL)
                    		   .and(new Criteria(new Column("ResourceToWebDomains","BROWSER_TYPE"),resToWebDomain.get("BROWSER_TYPE"),QueryConstants.EQUAL)));
                     if(rw!=null){
                	    rw.set("NO_OF_VISITS", (Integer)rw.get("NO_OF_VISITS")+domainDetails.optInt("No_of_Visits", 1));
                	    rw.set("ZONE", domainDetails.optInt("zone", -1));
                	    useractivitydo.updateRow(rw);
                     }else{
                	    useractivitydo.addRow(resToWebDomain);  
                     }
                }
                
                // ActiveX GUIDs reported for the domain become PluginsToWebDomains rows in
                // useractivitydo, each built by the web-domain-to-plugin mapper. The check runs
                // against all persisted mappings loaded once, so neither pending rows nor repeats
                // within the array are filtered out.
                if(domainDetails.has("ActivexGuid")){
                    JSONArray activex = domainDetails.getJSONArray("ActivexGuid");
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginsToWebDomains"));
                    sq.addSelectColumn(new Column("PluginsToWebDomains", "*"));
                    DataObject availablemaps = BSPUtil.getPersistence().get(sq);
                    for (int i = 0; i < activex.length(); i++) {
                        Row pluginToWebdomain = this.populate(webDomainToPlugin,domainDetails);
                        Criteria cr = new Criteria(new Column("PluginsToWebDomains", "WEB_DOMAIN_ID"),
                                resToWebDomain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                                .and(new Criteria(new Column("PluginsToWebDomains", "MIME_TYPE"), activex.get(i), QueryConstants.EQUAL));
                            if (availablemaps.getRow("PluginsToWebDomains", cr) == null) {
                                pluginToWebdomain.set("WEB_DOMAIN_ID", resToWebDomain.get("WEB_DOMAIN_ID"));
                                pluginToWebdomain.set("MIME_TYPE", activex.get(i));
                                useractivitydo.addRow( pluginToWebdomain);
                            }
                    }
                }
            }
            return true;
    	}catch(Exception e){
        	logger.log(Level.SEVERE, "Exception occured while populating the domain details \n\n" + e.getCause());
        	throw e;
    	}               
    }
    
   
    
    /**
     * Adds a WebDomains row for dd's Domain with the customer column set to 1, writing through
     * dataObject; any exception, including a missing Domain, is swallowed.
     */
    public void updatedomain(DataObject dataObject,JSONObject dd){
        try
           {
              Row webDomainRow=new Row(BMPTableConstants.webdomains);
              webDomainRow.set(BMPTableConstants.WEB_DOMAINS_TABLE.webDomainName, dd.getString("Domain"));
              webDomainRow.set(BMPTableConstants.WEB_DOMAINS_TABLE.customerDetail, 1L);
              dataObject.addRow(webDomainRow);
              BSPUtil.getPersistence().add(dataObject);
           }
           catch(Exception e)
           {
              
           }
    }

       /**
        * Serialises the rows of one table by string building into {name:[{column:value,...},...]},
        * quoting every value through String.valueOf and JSONObject.quote. A row with A = 1 and B
        * null becomes {"T":[{"A":"1","B":"null"}]}, so numbers turn into strings and null into the
        * text null. Column names are not escaped. A DataAccessException returns Exception found
        * plus its error string in place of JSON.
        */
       public String converttoJSON(DataObject dd,String name) {
        String json = null;
        try {
            Iterator rs = dd.getRows(name);
            dd.getTableNames();
            json = "{\""+name+"\":[";
            while (rs.hasNext()) {
                
                json = json +"{";
                Row rw = (Row) rs.next();
                List columns = rw.getColumns();
                Iterator ls = columns.iterator();
                while(ls.hasNext()){
                    String ss=(String)ls.next();
                    json = json +"\""+ss+"\":";
                    json = json +JSONObject.quote(String.valueOf(rw.get(ss)));
                    if(ls.hasNext()){
                    json = json +",";
                    }
                }
                json=json+"}";
                if(rs.hasNext()){
                                json=json+",";
                            }
            }
             json = json +"]}";
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception occured in converting the json\n\n" + ex.getCause());
            return "Exception found "+ex.getErrorString();
        }
            return json;
    }
   
    /**
     * Returns the resource's WebDomains rows, reached through its ResourceToWebDomains rows, as
     * JSON text from converttoJSON; the relation rows are loaded, but only the webdomains table is
     * serialised.
     */
    public String getDomainDetails(Long resourceid){
        SelectQuery selectQuery = new SelectQueryImpl(new Table(BMPTableConstants.resourcetowebdomains));
        selectQuery.addJoin(new Join(BMPTableConstants.resourcetowebdomains, BMPTableConstants.webdomains,  new String[]{BMPTableConstants.RESOURCE_TO_WEB_DOMAINS.webDomainId}, new String[]{BMPTableConstants.WEB_DOMAINS_TABLE.webDomainId},Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn(BMPTableConstants.resourcetowebdomains, BMPTableConstants.RESOURCE_TO_WEB_DOMAINS.resourceId), resourceid, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.webdomains, "*"));
        selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.resourcetowebdomains, "*"));
        DataObject webDomainsDO=null;
        try{
            webDomainsDO=BSPUtil.getPersistence().get(selectQuery);
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception occured while getting the details for the webdomains\n\n" + e.getCause());
            }
           // webDomainsDO stays null if the query fails, and converttoJSON then throws.
           return converttoJSON(webDomainsDO, BMPTableConstants.webdomains);
    }
    
    /**
     * Has the same shape as getDomainDetails for the resource's browser applications, and here
     * query failures are dropped without logging.
     */
    public String getBrowserDetails(Long resourceid){
        SelectQuery selectQuery = new SelectQueryImpl(new Table(BMPTableConstants.resourcetobrowser));
        selectQuery.addJoin(new Join(BMPTableConstants.resourcetobrowser, BMPTableConstants.browserapplication,  new String[]{BMPTableConstants.RESOURCE_TO_BROWSER_TABLE_DETAILS.browser_app_id}, new String[]{BMPTableConstants.BROWSER_APPLICATION_TABLE_DETAILS.appId},Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn(BMPTableConstants.resourcetobrowser, BMPTableConstants.RESOURCE_TO_BROWSER_TABLE_DETAILS.resource_id), resourceid, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.resourcetobrowser, "*"));
        selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.browserapplication, "*"));
        DataObject browsersDO=null;
        try{
            browsersDO=BSPUtil.getPersistence().get(selectQuery);
            }catch(Exception e){
            }
           return converttoJSON(browsersDO,BMPTableConstants.browserapplication);
    }

    /**
     * Creates or updates the resource's BSPInvClientScanStatus row with status and remarks. Status
     * 1 stamps PROCESS_START_TIME; 512 or more stamps LAST_SUCCESSFUL_SCAN and PROCESS_END_TIME
     * with the current time, so 600 sets both; other values change only status and remarks.
     * Exceptions are logged, not thrown.
     */
    public void updateInvStatus(Long resourceId, int status, String remarks){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("BSPInvClientScanStatus"));
            selectQuery.addSelectColumn(new Column("BSPInvClientScanStatus", "*"));
            Criteria cr = new Criteria(Column.getColumn("BSPInvClientScanStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL, false);
            selectQuery.setCriteria(cr);
            DataObject dO = BSPUtil.getPersistence().get(selectQuery);
            Row statusRow = null;
            if (dO!=null && !dO.isEmpty()) {
                statusRow = dO.getFirstRow("BSPInvClientScanStatus");
            }else{
                statusRow = new Row("BSPInvClientScanStatus");
            }
            statusRow.set("RESOURCE_ID", resourceId);
            statusRow.set("SCAN_STATUS", status);
            statusRow.set("REMARKS", remarks);
            if(status==1){
                statusRow.set("PROCESS_START_TIME", System.currentTimeMillis());
            }else if(status>=512){
                statusRow.set("LAST_SUCCESSFUL_SCAN", System.currentTimeMillis());
                statusRow.set("PROCESS_END_TIME", System.currentTimeMillis());
            }
            if(dO!=null && !dO.isEmpty()){
                dO.updateRow(statusRow);
                BSPUtil.getPersistence().update(dO);
            }else{
                dO.addRow(statusRow);
                BSPUtil.getPersistence().add(dO);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while updating the client scan status\n\n" + e.getCause());
        }
    }
    
       
       /**
        * Lists browsers as a JSON array of Name, Version, SoftwareType and InstalledTime objects
        * read row by row from a DataSet; a resourceId of -1 drops the filter and lists every
        * resource. A failure is logged and the entries gathered so far are returned. The
        * connection and DataSet are closed in finally; an SQLException from closing the connection
        * propagates, while any exception from closing the DataSet is ignored.
        */
       public JSONArray coverttoJSON(Long resourceId) throws SQLException{
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi=null;
        JSONArray browser=new JSONArray();
        try{
            relapi=RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(new Table(BMPTableConstants.resourcetobrowser));
            selectQuery.addJoin(new Join(BMPTableConstants.resourcetobrowser,BMPTableConstants.browserapplication,  new String[]{BMPTableConstants.RESOURCE_TO_BROWSER_TABLE_DETAILS.browser_app_id}, new String[]{BMPTableConstants.BROWSER_APPLICATION_TABLE_DETAILS.appId},Join.LEFT_JOIN));
            if(resourceId != -1l){
                Criteria criteria = new Criteria(Column.getColumn(BMPTableConstants.resourcetobrowser, BMPTableConstants.RESOURCE_TO_BROWSER_TABLE_DETAILS.resource_id), resourceId, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
            }
            selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.resourcetobrowser, "*"));
            selectQuery.addSelectColumn(Column.getColumn(BMPTableConstants.browserapplication, "*"));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery,conn);
            while (ds.next()){
                JSONObject br=new JSONObject();
                br.put("Name" ,ds.getValue(BMPTableConstants.BROWSER_APPLICATION_TABLE_DETAILS.appName));
                br.put("Version",ds.getValue(BMPTableConstants.BROWSER_APPLICATION_TABLE_DETAILS.appVersion));
                br.put("SoftwareType",ds.getValue("SOFTWARE_TYPE"));
                br.put("InstalledTime",ds.getValue(BMPTableConstants.RESOURCE_TO_BROWSER_TABLE_DETAILS.installed_time));
                browser.put(br);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, null, e);
        }finally{
            if(conn!=null){
                conn.close();
            }
            if(ds!=null){
                try {
                    ds.close();
                } catch (Exception ex) {
                }
            }
        }
        return  browser;
    } 
    
    /**
     * Runs the single-host method for every entry of pd in order; the first failure stops the
     * loop.
     */
    private boolean addOrUpdateNativeHostDetails(Long resourceId, JSONArray pd) throws JSONException, DataAccessException{
        for(int i=0;i<pd.length();i++){
            addOrUpdateNativeHostDetails(resourceId, pd.getJSONObject(i));
        }
        return true;
    }
    
    /**
     * Stores one native messaging host and its links. The host is found by Name or created with an
     * ID read back after the add, and a Binaries row of type 110 is allocated for a new host.
     * ProductName is HTML-encoded in full when its text from the first < onward matches <...>. The
     * version group, the allowed-extension links and the resource link follow in that order, since
     * each later step reads binary_id as the group step leaves it.
     */
    private boolean addOrUpdateNativeHostDetails(Long resourceId, JSONObject pd) throws DataAccessException, JSONException{
        String nativeHostName = pd.getString("Name");
        Row nativeHostRow=null;
        SelectQuery sq = new SelectQueryImpl(new Table("NativeMessagingHosts"));
        Criteria crit = new Criteria(Column.getColumn("NativeMessagingHosts", "NAME"), nativeHostName, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("NativeMessagingHosts", "*"));
        DataObject nativeHostDO = BSPUtil.getPersistence().get(sq);
        if(nativeHostDO!=null && !nativeHostDO.isEmpty()){
            pd.put("native_host_id", nativeHostDO.getFirstRow("NativeMessagingHosts").get("ID"));
        }else{
            pd.put("binary_type", 110);
            this.addNewBinaries(pd);
            nativeHostRow = new Row("NativeMessagingHosts");
            nativeHostRow.set("NAME", nativeHostName);
            nativeHostDO.addRow(nativeHostRow);
            DataAccess.add(nativeHostDO);
            pd.put("native_host_id", nativeHostRow.get("ID"));
        } 
        
        if(pd.has("ProductName")){
            String productName = pd.getString("ProductName");
            if(productName.contains("<") && productName.contains(">")){
                int tagStart=productName.indexOf("<");
                String str=productName.substring(tagStart);
                if(Pattern.matches("(.*)<(.*)>(.*)", str)){
                    productName=IAMEncoder.encodeHTML(productName);
                }
            }
            pd.put("ProductName", productName);
        }
        
        addOrUpdateNativeHostGroupDetails(pd);
        checkAndUpdateNativeHostToExtensionRel(pd);
        addResourceToNativeHost(resourceId, pd);
        return true;
    }
    
    /**
     * Matches the version group by ProductName and FileVersion, both defaulting to --, and by host
     * ID. A match writes its NATIVE_HOST_GROUP_ID to binary_id; otherwise a new group is stored at
     * once, with binary_id, read as an int, as its id.
     */
    public boolean addOrUpdateNativeHostGroupDetails(JSONObject nhd) throws DataAccessException, JSONException{
        SelectQuery sq = new SelectQueryImpl(new Table("NativeMessagingHostsVersionGroup"));
        sq.addSelectColumn(new Column("NativeMessagingHostsVersionGroup","*"));
        Criteria crit = new Criteria(Column.getColumn("NativeMessagingHostsVersionGroup", "PRODUCT_NAME"), nhd.optString("ProductName", "--"), QueryConstants.EQUAL)
        .and(new Criteria(Column.getColumn("NativeMessagingHostsVersionGroup", "VERSION"), nhd.optString("FileVersion", "--"), QueryConstants.EQUAL))
        .and(new Criteria(Column.getColumn("NativeMessagingHostsVersionGroup", "ID"), nhd.getLong("native_host_id"), QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject DO = BSPUtil.getPersistence().get(sq);
        if(DO!=null && !DO.isEmpty()){
            nhd.put("binary_id",DO.getFirstRow("NativeMessagingHostsVersionGroup").get("NATIVE_HOST_GROUP_ID"));
        }else{
            Row nativeHostGroupRow = new Row("NativeMessagingHostsVersionGroup");
            nativeHostGroupRow.set("NATIVE_HOST_GROUP_ID",nhd.getInt("binary_id"));
            nativeHostGroupRow.set("ID",nhd.getLong("native_host_id"));
            nativeHostGroupRow.set("PRODUCT_NAME",nhd.optString("ProductName", "--"));
            nativeHostGroupRow.set("VERSION", nhd.optString("FileVersion", "--"));
            DO.addRow(nativeHostGroupRow);
            DataAccess.add(DO);
        }
        return true;
    }
    
    /**
     * Adds to newdo a NativeHostVersionGroupExtensionRel row for each allowed extension id not yet
     * stored for the group. ExtensionsAllowedToConnect is required, a null lookup result adds
     * nothing, and an id listed twice is added twice.
     */
    public boolean checkAndUpdateNativeHostToExtensionRel(JSONObject nhd) throws DataAccessException, JSONException{
        SelectQuery sq = new SelectQueryImpl(new Table("NativeHostVersionGroupExtensionRel"));
        Criteria crit = new Criteria(Column.getColumn("NativeHostVersionGroupExtensionRel", "NATIVE_HOST_GROUP_ID"), nhd.getString("binary_id"), QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("NativeHostVersionGroupExtensionRel","*"));
        DataObject DO = BSPUtil.getPersistence().get(sq);
        JSONArray extensionsAllowedToConnect = nhd.getJSONArray("ExtensionsAllowedToConnect");
        for(int i=0;i<extensionsAllowedToConnect.length();i++){
             Row row = new Row("NativeHostVersionGroupExtensionRel");
             row.set("NATIVE_HOST_GROUP_ID", nhd.getString("binary_id"));
             String extensionID = extensionsAllowedToConnect.getString(i);
             row.set("ALLOWED_EXTN_ID",extensionID );
             Criteria cr= new Criteria(Column.getColumn("NativeHostVersionGroupExtensionRel", "ALLOWED_EXTN_ID"), extensionID, QueryConstants.EQUAL);
             if(DO!=null && DO.getRow("NativeHostVersionGroupExtensionRel", cr)==null){
                 newdo.addRow(row);
             }  
        }
        return true;
    }
    
    /**
     * Adds the resource's link to the native host group to newdo, with SCOPE Machine when
     * SystemWideHost is true and User otherwise; SystemWideHost is required.
     */
    public boolean addResourceToNativeHost(Long resourceId, JSONObject nhd) throws JSONException, DataAccessException{
        Row row = new Row("ResourceToNativeHosts");
        row.set("NATIVE_HOST_GROUP_ID", nhd.getInt("binary_id"));
        String scope;
        if(nhd.getBoolean("SystemWideHost")){
            scope="Machine";
        }else{
            scope="User";
        }
        row.set("SCOPE", scope);
        row.set("MANAGED_RESOURCE_ID",resourceId);
        newdo.addRow(row);
        return true;
    }
         

    /**
     * Records each reported download in useractivitydo. A fileHash already present there,
     * including the persisted FileInfo rows loaded by initializeUserActivityDO, reuses that row's
     * FILE_ID; a new hash adds a FileInfo row with fileSize and mime and reads FILE_ID back from
     * the row in useractivitydo. Entries without fileHash get no fileId, so their FILE_ID stays
     * null. BrowserId is read as an int.
     */
    public boolean addDownloads(Long resourceId,JSONObject browserdetails) throws JSONException, DataAccessException{
        JSONArray downloadsArray  = browserdetails.getJSONArray("Downloads");
        int browserId  = browserdetails.getInt("BrowserId");
        Criteria crit;
        for(int i =0; i<downloadsArray.length() ; i++){
            JSONObject singleDownloadObject = downloadsArray.getJSONObject(i);
            if(singleDownloadObject.has("fileHash")){
                String fileHash = singleDownloadObject.getString("fileHash");
                 crit = new Criteria(new Column("FileInfo", "FILE_HASH"), fileHash, QueryConstants.EQUAL);
                 Row ro=useractivitydo.getRow("FileInfo", crit);
                 if(ro==null){
                 Row row = new Row("FileInfo");
                 row.set("FILE_HASH", fileHash);
                 row.set("FILE_SIZE", singleDownloadObject.getLong("fileSize"));
                 row.set("MIME_TYPE", singleDownloadObject.getString("mime"));
                 useractivitydo.addRow(row);
                 singleDownloadObject.put("fileId", useractivitydo.getRow("FileInfo", crit).get("FILE_ID"));
                 }else{
                	 singleDownloadObject.put("fileId", ro.get("FILE_ID")); 
                }
            }
             addDownloadsToResource(resourceId, browserId, singleDownloadObject);
        }
        return true;
    }
    
    /**
     * Builds or updates the DownloadsInfo row of one download, matched in useractivitydo by
     * resource, browser and id. finalUrl and referrer are registered as web domains unless they
     * start with data, and an empty referrer is skipped, which leaves the URL ids null. The file
     * name keeps only what follows the last backslash, trimmed, so C:\Downloads\setup.exe gives
     * setup.exe.
     */
    public boolean addDownloadsToResource(Long resourceId,int browserId,JSONObject downloadObject) throws JSONException, DataAccessException{
         Long download_id=downloadObject.getLong("id");
         DownloadsFacade dofacade = new DownloadsFacade();
    	 WebDomainsUtil domainUtil= new WebDomainsUtil();
	 Long webDomainID=null;
         // jsobj is reused for the referrer, with webdomain overwritten.
         JSONObject jsobj=new JSONObject();
        if(!downloadObject.getString("finalUrl").startsWith("data")){
    	 jsobj.put("webdomain",downloadObject.getString("finalUrl"));
         webDomainID=domainUtil.addWebDomain(jsobj);
        }
        Long referrerURLId=null;
        if(downloadObject.getString("referrer").length() >0 && !downloadObject.getString("referrer").startsWith("data")){
        	jsobj.put("webdomain",downloadObject.getString("referrer"));
        	referrerURLId=domainUtil.addWebDomain(jsobj);
        }
        String fileName=downloadObject.getString("filename");
        fileName = fileName.substring(fileName.lastIndexOf("\\")+1).trim();
        // Names of up to 256 characters are kept whole, and longer ones are cut to their first 255
        // characters.
        if(fileName.length() > 256){
            fileName=fileName.substring(0,255);
        }
        int errorCode=-1;
        // The ERROR_CODE of the reported error_type's SHORT_DESC in ErrorCode is stored. -1 stands
        // for no error, or a type not in ErrorCode, and is written as null.
        if(downloadObject.has("error_type")){
                String errorType=downloadObject.getString("error_type").trim();
                SelectQuery sq=new SelectQueryImpl(new Table("ErrorCode"));
                sq.addSelectColumn(Column.getColumn("ErrorCode", "ERROR_CODE"));
                Criteria crit = new Criteria(Column.getColumn("ErrorCode", "SHORT_DESC"),errorType, QueryConstants.EQUAL);
                sq.setCriteria(crit);
                DataObject Da=DataAccess.get(sq);
                if(Da.getRow("ErrorCode")!=null){
                    errorCode=(Integer)(Da.getRow("ErrorCode").get("ERROR_CODE"));
                }
        }
	Criteria crit = new Criteria(Column.getColumn("DownloadsInfo", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
        .and(new Criteria(Column.getColumn("DownloadsInfo", "BROWSER_TYPE"), browserId, QueryConstants.EQUAL))
        .and(new Criteria(Column.getColumn("DownloadsInfo", "DOWNLOAD_ID"), download_id, QueryConstants.EQUAL));
        Row ro=useractivitydo.getRow("DownloadsInfo", crit);
        if(ro==null){
    	   Row row = new Row("DownloadsInfo");
    	   row.set("FILE_ID", downloadObject.opt("fileId"));
    	   row.set("MANAGED_RESOURCE_ID",resourceId);
    	   row.set("FILE_NAME", fileName);
    	   row.set("START_TIME", downloadObject.getLong("startTime"));
           row.set("END_TIME", downloadObject.optLong("endTime", -1l));
    	   row.set("REFERRER_URL_ID",referrerURLId);
           row.set("BROWSER_TYPE",browserId);
           // STATUS_CODE comes from DownloadsFacade for the reported state, which is treated as
           // complete when missing; startTime is required for a new row.
           row.set("STATUS_CODE", dofacade.downloadStateToCode(downloadObject.optString("state", "complete")));
           row.set("DOWNLOAD_URL_ID", webDomainID);
           row.set("ERROR_TYPE", errorCode==-1 ? null : errorCode);
           row.set("DOWNLOAD_ID", download_id);
    	   useractivitydo.addRow(row);
        }else{
           // An update keeps FILE_NAME, START_TIME and the URLs. endTime is required here, and a
           // missing fileId writes null, as a new row does.
           ro.set("FILE_ID", downloadObject.opt("fileId"));
           ro.set("END_TIME",downloadObject.getLong("endTime"));
           ro.set("STATUS_CODE", dofacade.downloadStateToCode(downloadObject.optString("state", "complete")));
           ro.set("ERROR_TYPE", errorCode==-1 ? null : errorCode);
           useractivitydo.updateRow(ro);
           }
          return true;
    }
}
