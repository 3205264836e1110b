/*
 * Builds SQL queries over the browser, extension and plugin inventory tables and turns their
 * results into JSON for a single customer. Every public method reads browser_id from
 * msg_header.resource_identifier of the incoming message. Each method assembles a SelectQuery from
 * joins, criteria and sometimes grouped aggregates, and scopes it to the customer ID from
 * CustomerInfoUtil. It runs the query through RelationalAPI on one connection, or through
 * DataAccess, and copies the rows into a JSONObject or JSONArray. The methods share no state
 * except the logger, so they can be called in any order.
 */
package com.me.bmp.server.browser;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.compliance.ComplianceDataRetriever;
import com.me.bmp.server.compliance.RuleConstants;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.http.HttpException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserFacade {

    /**
     * Every method uses this logger for SEVERE entries when a query or a per-row lookup fails;
     * those failures are logged with a null message and the exception attached.
     */
    Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * Runs four queries on one connection and builds the result from them: a summary query joined
     * to three derived tables (extension count, plugin count and maximum installed version), an
     * installed count, the same installed count rerun without the latest version, and a
     * per-version breakdown. The JSON keys are browser_name, installed_extensions,
     * installed_plugins, latest_version, installed_count, latest_not_installed_count and versions.
     * Any failure while querying becomes an HttpException with status 417.
     */
    public JSONObject getBrowserDetails(JSONObject message) throws JSONException {
        // getJSONObject and getLong throw JSONException when msg_header, resource_identifier or
        // browser_id is missing, before any query is built.
        Long browser_id=message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
        // The customer comes from CustomerInfoUtil, not from the message, and every customer
        // filter below compares against this value.
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
        /**
         * To get the count of extensions of the particular Browser.
         */

        SelectQuery browsersCountQuery=new SelectQueryImpl(Table.getTable("Browsers"));

        // This browser filter is the base that every subquery and the outer query combine with
        // their own conditions.
        Criteria cr=new Criteria(new Column("Browsers","BROWSER_ID"), browser_id, QueryConstants.EQUAL);
        
        // The extension subquery walks Browsers to ExtensionGroups, matching BROWSER_ID to
        // BROWSER_TYPE, and then to ExtensionDetails. It yields one count per browser.
        SelectQuery extensionCountSubQuery=new SelectQueryImpl(Table.getTable("Browsers"));
        extensionCountSubQuery.addJoin(new Join("Browsers","ExtensionGroups",new String[]{"BROWSER_ID"},new String[]{"BROWSER_TYPE"},Join.LEFT_JOIN));
        extensionCountSubQuery.addJoin(new Join("ExtensionGroups","ExtensionDetails",new String[]{"EXTENSION_GROUP_ID"},new String[]{"EXTENSION_GROUP_ID"},Join.LEFT_JOIN));
        // The customer filter is placed on ExtensionGroups, so only groups owned by the current
        // customer contribute extensions.
        Criteria extensionCustCri = new Criteria(Column.getColumn("ExtensionGroups","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
        extensionCountSubQuery.setCriteria(cr.and(extensionCustCri));
        Column extensionCount = new Column("ExtensionDetails", "EXTENSION_ID");
        extensionCount = extensionCount.distinct();
        // Calling distinct before count gives COUNT(DISTINCT EXTENSION_ID), so an extension that
        // appears in several joined rows counts once.
        extensionCount=extensionCount.count();
        extensionCount.setColumnAlias("extension_count");
        extensionCountSubQuery.addSelectColumn(extensionCount);
        // BROWSER_ID is both selected and grouped on, so the derived table has one row per browser
        // with a key the outer query can join on.
        extensionCountSubQuery.addSelectColumn(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        List<Column> extensionListGroupBy = new ArrayList<Column>();
        extensionListGroupBy.add(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        GroupByClause extCountgroupByClause = new GroupByClause(extensionListGroupBy);
        extensionCountSubQuery.setGroupByClause(extCountgroupByClause);

        // The alias "extensionCount" is referenced again when the outer select column is built;
        // renaming one without the other breaks the outer query.
        DerivedTable extensionCountTable = new DerivedTable("extensionCount", extensionCountSubQuery);
        // A LEFT join keeps the browser row even when the subquery produced nothing for it. In
        // that case extension_count arrives as null, and the reader turns it into 0.
        browsersCountQuery.addJoin(new Join(Table.getTable("Browsers"), extensionCountTable, new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.LEFT_JOIN));

                        
         // The plugin path runs Browsers, BrowsersGroup, InstalledBrowsers, ResourceToBrowserRel,
         // ResourceToBrowserPluginRel and then ResourceToPluginRel. ManagedComputer is joined in
         // so the managed-resource criteria can apply.
         SelectQuery pluginCountSubQuery=new SelectQueryImpl(Table.getTable("Browsers"));
         pluginCountSubQuery.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.LEFT_JOIN));
        pluginCountSubQuery.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.LEFT_JOIN));
        pluginCountSubQuery.addJoin(new Join("InstalledBrowsers","ResourceToBrowserRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"},Join.LEFT_JOIN));
            pluginCountSubQuery.addJoin(new Join("ResourceToBrowserRel", "ResourceToBrowserPluginRel", new String[]{"RES_BROWSER_ID"}, new String[]{"RES_BROWSER_ID"}, Join.LEFT_JOIN));
        pluginCountSubQuery.addJoin(new Join("ResourceToBrowserPluginRel", "ResourceToPluginRel", new String[]{"RESOURCE_PLUGIN_REL_ID"}, new String[]{"RESOURCE_PLUGIN_REL_ID"}, Join.LEFT_JOIN));
        pluginCountSubQuery.addJoin(new Join("ResourceToBrowserRel", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // This INNER join follows a chain of LEFT joins, so only rows whose computer has a
        // ManagedResourceBsp row are kept for the plugin count.
        pluginCountSubQuery.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
        
        Criteria installedBrCustCri = new Criteria(Column.getColumn("InstalledBrowsers","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);

        // The subquery is narrowed by browser, by the customer on InstalledBrowsers, and by the
        // criteria from BMPCriteria.getManagedCriteria().
        pluginCountSubQuery.setCriteria(cr.and(installedBrCustCri).and(BMPCriteria.getManagedCriteria()));
       
        Column pluginCount = Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID");

        // A distinct count of INSTALLED_PLUGIN_ID makes a plugin installed on many computers count
        // once for this browser.
        pluginCount = pluginCount.distinct();
        pluginCount=pluginCount.count();
        pluginCount.setColumnAlias("plugin_count");
        pluginCountSubQuery.addSelectColumn(pluginCount);
        pluginCountSubQuery.addSelectColumn(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        List<Column> pluginListGroupBy = new ArrayList<Column>();
        pluginListGroupBy.add(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        GroupByClause pluginCountGroupByClause = new GroupByClause(pluginListGroupBy);
        pluginCountSubQuery.setGroupByClause(pluginCountGroupByClause);

       // The alias "pluginCountTable" must match the name used for plugin_count in the outer
       // select.
       DerivedTable pluginCountTable = new DerivedTable("pluginCountTable", pluginCountSubQuery);
      
       
                
        browsersCountQuery.addJoin(new Join(Table.getTable("Browsers"), pluginCountTable, new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.LEFT_JOIN));

        
         // The version subquery takes the MAX of BSP_APPLICATION_VERSION over this customer's
         // installed browsers and groups it per browser. It uses the database's ordering for that
         // column.
         SelectQuery browserVersionQuery=new SelectQueryImpl(Table.getTable("Browsers"));
         browserVersionQuery.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.LEFT_JOIN));
         browserVersionQuery.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.LEFT_JOIN));
    
         Column latestVersion=Column.getColumn("InstalledBrowsers", "BSP_APPLICATION_VERSION");
                 
          latestVersion=latestVersion.maximum();
        latestVersion.setColumnAlias("latest_version");
         browserVersionQuery.addSelectColumn(latestVersion);
        browserVersionQuery.addSelectColumn(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        List<Column> browserVersionListGroupBy = new ArrayList<Column>();
        browserVersionListGroupBy.add(Column.getColumn("Browsers", "BROWSER_ID", "BROWSER_ID"));
        GroupByClause browserVersiongroupByClause = new GroupByClause(browserVersionListGroupBy);
        browserVersionQuery.setGroupByClause(browserVersiongroupByClause);
        browserVersionQuery.setCriteria(cr.and(installedBrCustCri));
           
       DerivedTable browserVersionTable = new DerivedTable("browserVersionTable", browserVersionQuery);
               
        // The third derived table is also LEFT joined, so a browser with no installs still returns
        // a row with latest_version null.
        browsersCountQuery.addJoin(new Join(Table.getTable("Browsers"), browserVersionTable, new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.LEFT_JOIN));


        Column pluginCountCol=Column.getColumn("pluginCountTable", "plugin_count");
        Column extensionCountCol=Column.getColumn("extensionCount", "extension_count");
        Column browserVersionCol=Column.getColumn("browserVersionTable", "latest_version");

        browsersCountQuery.addSelectColumn(extensionCountCol);
        browsersCountQuery.addSelectColumn(pluginCountCol);
        browsersCountQuery.addSelectColumn(browserVersionCol);

        // DISPLAY_NAME is read below as an I18N message key, not shown as stored.
        browsersCountQuery.addSelectColumn(Column.getColumn("Browsers","DISPLAY_NAME"));

        // The outer query filters only by browser; the customer filters live inside the derived
        // tables.
        browsersCountQuery.setCriteria(cr);
        // Each derived table holds at most one row per browser, so grouping on the name and the
        // three joined values leaves one row for the filtered browser.
        List gpList = new ArrayList();
        gpList.add(new Column("Browsers","DISPLAY_NAME"));
        gpList.add(extensionCountCol);
        gpList.add(pluginCountCol);
        gpList.add(browserVersionCol);

        GroupByClause gpc = new GroupByClause(gpList);
        browsersCountQuery.setGroupByClause(gpc);

                /////////////////////////////////InstalledBrowserCount/////////////////////////////////////
        SelectQuery installedBrowserCount=new SelectQueryImpl(Table.getTable("Browsers"));
        // INNER joins here mean only browsers actually linked to a computer are counted.
        // COUNT(APPLICATION_ID) counts ResourceToBrowserRel rows, not distinct applications.
        installedBrowserCount.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("InstalledBrowsers","ResourceToBrowserRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("ResourceToBrowserRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        // ManagedResourceBsp is LEFT joined here, unlike in the plugin subquery; the managed
        // criteria added below then decide which rows remain.
        installedBrowserCount.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.LEFT_JOIN));
        Column browserInstalledCount=new Column("ResourceToBrowserRel","APPLICATION_ID");
        browserInstalledCount=browserInstalledCount.count();
        browserInstalledCount.setColumnAlias("installed_count");
        installedBrowserCount.addSelectColumn(browserInstalledCount);
        Criteria customerCriteria = new Criteria(Column.getColumn("InstalledBrowsers","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
        // This criteria is changed later, after its first run, to exclude the latest version, so
        // the order of the two executions matters.
        installedBrowserCount.setCriteria(cr.and(BMPCriteria.getManagedCriteria()).and(customerCriteria));

                /////////////////////////////////VersionQuery////////////////////////////////////////////

         SelectQuery VersionQuery=new SelectQueryImpl(Table.getTable("Browsers"));
         // The per-version query groups by BROWSER_VERSION and BROWSER_GROUP_ID and reuses the
         // installed_count aggregate. It adds no managed criteria, unlike installedBrowserCount.
         VersionQuery.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.INNER_JOIN));
         VersionQuery.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.INNER_JOIN));
        // ResourceToBrowserRel is LEFT joined, so a version row with no linked computer still
        // appears, and COUNT over its null APPLICATION_ID gives 0.
        VersionQuery.addJoin(new Join("InstalledBrowsers","ResourceToBrowserRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"}, Join.LEFT_JOIN));
        // The INNER join to CustomerInfo drops InstalledBrowsers rows whose CUSTOMER_ID has no
        // CustomerInfo row.
        VersionQuery.addJoin(new Join("InstalledBrowsers", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        List<Column> columnList=new ArrayList<Column>();
        columnList.add(Column.getColumn( "BrowsersGroup","BROWSER_VERSION"));
        columnList.add(Column.getColumn( "BrowsersGroup","BROWSER_GROUP_ID"));
                VersionQuery.addSelectColumns(columnList);
                VersionQuery.addSelectColumn(browserInstalledCount);
                VersionQuery.setCriteria(cr.and(customerCriteria));
                GroupByClause groupByClause= new GroupByClause(columnList);
                VersionQuery.setGroupByClause(groupByClause);

        
       
        DataSet ds=null;
        Connection conn=null;
        RelationalAPI rapi=RelationalAPI.getInstance();
        JSONObject browserDetail = new JSONObject();
            try {
                // One connection serves all four queries, and ds is reassigned after each close.
                conn=rapi.getConnection();
                ds=rapi.executeQuery(browsersCountQuery, conn);
                // The latest version is kept outside the if, because it later decides whether the
                // installed-count query gets the not-equal filter.
                Object latestVersionVal = null;
                if(ds.next()){
                    // String concatenation turns a null DISPLAY_NAME into the key "null" instead
                    // of throwing.
                    browserDetail.put("browser_name",I18N.getMsg(""+ds.getValue("DISPLAY_NAME")));
                    Object extensionCountVal = ds.getValue("extension_count");
                    // Null counts come from LEFT-joined derived tables that had no row for this
                    // browser, and they are reported as 0.
                    browserDetail.put("installed_extensions",extensionCountVal != null ? extensionCountVal : 0);
                    Object pluginCountVal = ds.getValue("plugin_count");
                    browserDetail.put("installed_plugins", pluginCountVal != null ? pluginCountVal : 0);
                    latestVersionVal = ds.getValue("latest_version");
                    // "--" stands in when no installed version exists for the customer.
                    browserDetail.put("latest_version",latestVersionVal != null ? latestVersionVal : "--");
                }
                ds.close();
                ds=rapi.executeQuery(installedBrowserCount, conn);
                if(ds.next()){
                    // If the query returns no row, installed_count is left out of the result.
                    browserDetail.put("installed_count",ds.getValue("installed_count"));
                }
                ds.close();
                // Only a known latest version narrows the count. When there is none, the same
                // query runs again unchanged and latest_not_installed_count equals
                // installed_count. Example: 10 installs with 7 on the latest version gives 3.
                if(latestVersionVal != null) {
                    // The comparison value is the string form that was just stored under
                    // latest_version, not the raw object.
                    Criteria latestNotInstalledComp = new Criteria(new Column("InstalledBrowsers", "BSP_APPLICATION_VERSION"),browserDetail.optString("latest_version"), QueryConstants.NOT_EQUAL);
                    // This mutates installedBrowserCount itself. Any later execution of it within
                    // this method would also exclude the latest version.
                    installedBrowserCount.setCriteria(installedBrowserCount.getCriteria().and(latestNotInstalledComp));
                }
                ds = rapi.executeQuery(installedBrowserCount, conn);
                if (ds.next()) {
                    browserDetail.put("latest_not_installed_count", ds.getValue("installed_count"));
                }
                ds.close();
                ds=rapi.executeQuery(VersionQuery, conn);
                JSONArray versions=new JSONArray();
                // The versions array gets one entry per version and group pair. id carries
                // BROWSER_GROUP_ID, which getBrowserSpecificDetails reads back as version_id.
                while(ds.next()){
                    JSONObject version=new JSONObject();
                    version.put("version",ds.getValue("BROWSER_VERSION"));
                    version.put("id",ds.getValue("BROWSER_GROUP_ID"));
                    version.put("installed_count",ds.getValue("installed_count"));
                    versions.put(version);
                }
                browserDetail.put("versions",versions);
                ds.close();
            } catch (Exception ex) {
                // Every failure in the try, including JSON errors, is logged and rethrown as
                // status 417 with the exception's localized message.
                logger.log(Level.SEVERE, null, ex);
                throw new HttpException(417,  ex.getLocalizedMessage());
            }finally{
                if(conn!=null) {try {
                        conn.close();
                    } catch (SQLException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
                if(ds!=null) {try {
                        ds.close();
                    } catch (SQLException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            }
        return browserDetail;
    }


    /**
     * Reports one version of a browser: the browser name, the version string, distinct plugin and
     * extension-group counts, and how many managed computers have that version installed. It uses
     * two queries on one connection and turns failures into HttpException 417.
     */
    public JSONObject getBrowserSpecificDetails(JSONObject message) throws JSONException {
    	Long browser_id=message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
    	// version_id is matched against BrowsersGroup.BROWSER_GROUP_ID, the same value
    	// getBrowserDetails returns as each version's id.
    	Long verison_id = message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("version_id");
    	// cr fixes both the browser and the version group and then gains the customer filter; both
    	// queries below start from it.
    	Criteria cr = new Criteria(new Column("Browsers","BROWSER_ID"), browser_id, QueryConstants.EQUAL).and(new Criteria(new Column("BrowsersGroup","BROWSER_GROUP_ID"), verison_id, QueryConstants.EQUAL));
        // The managed criteria are applied to the summary query only through crit. The
        // installed-count query fetches them again itself.
        Criteria crit = BMPCriteria.getManagedCriteria();
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
        cr = cr.and(new Criteria(Column.getColumn("InstalledBrowsers","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        /**
         * To get the count of extensions of the particular Browser.
         */
        SelectQuery browsersCountQuery=new SelectQueryImpl(Table.getTable("InstalledBrowsers"));
        browsersCountQuery.addJoin(new Join("InstalledBrowsers","ResourceToBrowserRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"},Join.LEFT_JOIN));
        browsersCountQuery.addJoin(new Join("ResourceToBrowserRel","ResourceToBrowserPluginRel",new String[]{"RES_BROWSER_ID"},new String[]{"RES_BROWSER_ID"},Join.LEFT_JOIN));
        browsersCountQuery.addJoin(new Join("ResourceToBrowserPluginRel","ResourceToPluginRel",new String[]{"RESOURCE_PLUGIN_REL_ID"},new String[]{"RESOURCE_PLUGIN_REL_ID"},Join.LEFT_JOIN));
        browsersCountQuery.addJoin(new Join("ResourceToBrowserRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        browsersCountQuery.addJoin(new Join("InstalledBrowsers","BrowsersGroup",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.LEFT_JOIN));
        browsersCountQuery.addJoin(new Join("BrowsersGroup","Browsers",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.LEFT_JOIN));
        // Extension groups are matched by BROWSER_TYPE equal to the browser ID, so the count
        // covers every ExtensionGroups row of that browser type.
        browsersCountQuery.addJoin(new Join("Browsers","ExtensionGroups",new String[]{"BROWSER_ID"},new String[]{"BROWSER_TYPE"},Join.LEFT_JOIN));
        Column pluginCount = new Column("ResourceToPluginRel", "INSTALLED_PLUGIN_ID");
        pluginCount = pluginCount.distinct();
        pluginCount = pluginCount.count();
        pluginCount.setColumnAlias("plugin_count");        
        // The extension count is COUNT(DISTINCT ExtensionGroups.ID), a count of groups rather than
        // of ExtensionDetails rows.
        Column extensionCount = new Column("ExtensionGroups", "ID");
        extensionCount = extensionCount.distinct();
        extensionCount = extensionCount.count();
        extensionCount.setColumnAlias("extension_count");
        browsersCountQuery.addSelectColumn(pluginCount);
        browsersCountQuery.addSelectColumn(extensionCount);
        browsersCountQuery.addSelectColumn(new Column("Browsers","BROWSER_NAME"));
        browsersCountQuery.addSelectColumn(new Column("BrowsersGroup","BROWSER_VERSION"));
        browsersCountQuery.setCriteria(cr.and(crit));
        
        // Browser and version group are both fixed by cr, so grouping on name and version yields
        // at most one row.
        List gpList=new ArrayList();
        gpList.add(new Column("Browsers","BROWSER_NAME"));
        gpList.add(new Column("BrowsersGroup","BROWSER_VERSION"));
        GroupByClause gpc=new GroupByClause(gpList);
        browsersCountQuery.setGroupByClause(gpc);
        
        /*These query is applied to get installed count*/
        SelectQuery installedBrowserCount=new SelectQueryImpl(Table.getTable("Browsers"));
        installedBrowserCount.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("InstalledBrowsers","ResourceToBrowserRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("ResourceToBrowserRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        installedBrowserCount.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.LEFT_JOIN));
        installedBrowserCount.addJoin(new Join("ManagedResourceBsp","Resource", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));

        Column browserInstalledCount=new Column("ResourceToBrowserRel","APPLICATION_ID");
        browserInstalledCount=browserInstalledCount.count();
        browserInstalledCount.setColumnAlias("installed_count");
        installedBrowserCount.addSelectColumn(browserInstalledCount);
        Criteria installedBrowserCustomerCri = new Criteria(Column.getColumn("InstalledBrowsers","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
        // Resource is LEFT joined, but a WHERE condition on Resource.CUSTOMER_ID drops rows with
        // no Resource match, because a null never equals customerId.
        installedBrowserCount.setCriteria(cr.and(installedBrowserCustomerCri).and(BMPCriteria.getManagedCriteria()).and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.EQUAL)));
        
       
        DataSet ds=null;
        Connection conn=null;
        RelationalAPI rapi=RelationalAPI.getInstance();
        JSONObject browserDetail = new JSONObject();
            try {
                conn=rapi.getConnection();
                ds=rapi.executeQuery(browsersCountQuery, conn);
                if(ds.next()){
                    // Unlike getBrowserDetails there is no null-to-default mapping here.
                    // org.json's put removes a key when given null, so missing values simply leave
                    // the key out.
                    browserDetail.put("browser_name",ds.getValue("BROWSER_NAME"));
                    browserDetail.put("version",ds.getValue("BROWSER_VERSION"));
                    browserDetail.put("installed_extensions",ds.getValue("extension_count"));
                    browserDetail.put("installed_plugins",ds.getValue("plugin_count"));
                }
                ds.close();
                ds=rapi.executeQuery(installedBrowserCount, conn);
                if(ds.next()){
                    browserDetail.put("installed_count",ds.getValue("installed_count"));
                }
                ds.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
                // Same handling as in getBrowserDetails: the failure is logged and reported as
                // status 417.
                throw new HttpException(417,  ex.getLocalizedMessage());
            }finally{
                if(conn!=null) {try {
                        conn.close();
                    } catch (SQLException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
                if(ds!=null) {try {
                        ds.close();
                    } catch (SQLException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            }
        return browserDetail;
    }

    /**
     * Lists every Browsers row with its translated name, its ID under browser_type, and how many
     * of the customer's managed computers use it as their default browser. A failure while
     * counting one browser is logged, and that browser is still listed without
     * default_browser_count.
     */
    public JSONArray getBrowserList(JSONObject json) throws Exception{
               SelectQuery browserList=new SelectQueryImpl(Table.getTable("Browsers"));
               browserList.addSelectColumn(new Column("Browsers","BROWSER_ID"));
               browserList.addSelectColumn(new Column("Browsers","DISPLAY_NAME"));
               // DataAccess.get loads the selected rows into a DataObject, and getRows then
               // iterates the rows of the Browsers table.
               DataObject dO= DataAccess.get(browserList);
               Iterator itr=dO.getRows("Browsers");
               JSONArray browsers=new JSONArray();
               while(itr.hasNext()){
                   JSONObject browserJSON=new JSONObject();
                   Row browserRow = (Row) itr.next();
                   browserJSON.put("browser_name",I18N.getMsg(""+browserRow.get("DISPLAY_NAME")));
                   // browser_type carries BROWSER_ID, the same value the other methods expect as
                   // browser_id.
                   browserJSON.put("browser_type", browserRow.get("BROWSER_ID"));
                   try {
	                   // One query is run per browser, linking DefaultBrowserInResource to
	                   // ManagedComputer, ManagedResourceBsp and Resource so that customer and
	                   // managed filters can apply.
	                   SelectQuery managedQuery=new SelectQueryImpl(Table.getTable("DefaultBrowserInResource"));
	                   managedQuery.addJoin(new Join("DefaultBrowserInResource","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
	                   managedQuery.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
	                   managedQuery.addJoin(new Join("ManagedResourceBsp","Resource", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
	                   // All columns are selected so the returned DataObject contains
	                   // ManagedComputer rows to read RESOURCE_ID from.
	                   managedQuery.addSelectColumn(new Column(null,"*"));
	                   Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
	                   Criteria customerCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
	                   Criteria cr =BMPCriteria.getManagedCriteria().and(new Criteria(new Column("DefaultBrowserInResource","BROWSER_ID"),browserRow.get("BROWSER_ID"), QueryConstants.EQUAL));
	                   managedQuery.setCriteria(customerCriteria.and(cr));
	                   // The count is the size of the RESOURCE_ID list taken from the
	                   // ManagedComputer rows for this browser's default-browser matches.
	                   browserJSON.put("default_browser_count", DBUtil.getColumnValuesAsList(DataAccess.get(managedQuery).getRows("ManagedComputer"),"RESOURCE_ID").size());
                   }catch(Exception ex) {
                	   logger.log(Level.SEVERE, null, ex);
                   }
                   browsers.put(browserJSON);
               }
            return browsers;
    }

    /**
     * Chooses the compliance sub-rule type for the browser, resolves the compliance ID, and asks
     * ComplianceDataRetriever for applicable rule IDs. It returns category rule details when there
     * are any, otherwise an empty object.
     */
    public JSONObject getBrowserComplianceDetails(JSONObject message) throws Exception{
        Long browser_id=message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
        // The key is read as written, "complianc_id". optLong falls back to the default compliance
        // profile when the key is missing or not numeric, and that default is looked up even when
        // the key is present.
        Long compliance_id=message.getJSONObject("msg_header").getJSONObject("resource_identifier").optLong("complianc_id",new ComplianceProfileHandler().getDefaultComplianceProfile());
        // The value at this point is a profile ID, and it is converted into the compliance ID
        // passed on below.
        compliance_id=new ComplianceProfileHandler().getComplianceIdForProfileID(compliance_id);
        // Only browser IDs 1 to 5 map to a sub-rule constant. Any other ID leaves type at -1,
        // which is still sent as rule_type.
        int type=-1;
        if(browser_id==1){
            type=RuleConstants.SUB_RULE_CHROME;
        }else if(browser_id==3){
            type=RuleConstants.SUB_RULE_IE;
        }else if(browser_id==4){
            type=RuleConstants.SUB_RULE_EDGE;
        }else if(browser_id==2){
            type=RuleConstants.SUB_RULE_FIREFOX;
        }else if(browser_id==5){
            type=RuleConstants.SUB_RULE_CHROMIUM_EDGE;
        }
        JSONObject json=new JSONObject();
        json.put("rule_type",type);
        json.put("compliance_id",compliance_id);
        ComplianceDataRetriever cmpRt=new ComplianceDataRetriever();
        // The retriever is expected to add sub_rule_ids to the same json; getJSONArray throws
        // JSONException if that key is absent.
        cmpRt.getApplicableRuleIdsForRuleTypes(json);
        JSONArray ruleIds=json.getJSONArray("sub_rule_ids");
        if(ruleIds!=null && ruleIds.length()>0) {
            // The json passed on carries rule_type, compliance_id and the sub_rule_ids just filled
            // in.
            return cmpRt.getCategoryRulesDetails(json);
        }
        return new JSONObject();
    }

    /**
     * Returns the EXTENSION_ID values for one browser and the current customer. An optional
     * filters.type narrows the result with permission-based or install-type-based HAVING
     * conditions.
     */
    public JSONArray getExtensionsInBrowsers(JSONObject jsonObject) throws Exception{
        Long browser_id = jsonObject.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
        // getJSONObject throws when filters is missing, while optString returns an empty string
        // when type is absent, which means no filtering.
        String type=jsonObject.getJSONObject("msg_header").getJSONObject("filters").optString("type");
        SelectQuery sq=new SelectQueryImpl(Table.getTable("Browsers"));
        sq.addJoin(new Join("Browsers","ExtensionGroups",new String[]{"BROWSER_ID"},new String[]{"BROWSER_TYPE"},Join.INNER_JOIN));
        sq.addJoin(new Join("ExtensionGroups","ExtensionDetails",new String[]{"EXTENSION_GROUP_ID"},new String[]{"EXTENSION_GROUP_ID"},Join.INNER_JOIN));
        // CustomerInfo is joined on ExtensionDetails.CUSTOMER_ID so that the customer filter below
        // applies to extensions.
        sq.addJoin(new Join("ExtensionDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
        Column extensionIDColumn = new Column("ExtensionDetails","EXTENSION_ID");
        sq.addSelectColumn(extensionIDColumn);
        Criteria cr = null;
        // A non-empty type that matches none of the four names below changes nothing, so it
        // behaves like an empty type.
        if(type!=null && !type.isEmpty()){
            List groupByColumns = new ArrayList();
            groupByColumns.add(extensionIDColumn);
            Column countCol = extensionIDColumn.count();
            CaseExpression ce = new CaseExpression("not_admin");
            // The not_admin case yields 1 for install types other than "admin" and "Whitelist".
            // Counting it and requiring more than zero keeps an extension with at least one such
            // installation.
            ce.addWhen(new Criteria(new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"), "admin", QueryConstants.NOT_EQUAL).and(new Criteria(new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"), "Whitelist", QueryConstants.NOT_EQUAL)), 1);
            Column countNotAdmin = ce.count();
            Criteria notAdminCrit = new Criteria(countNotAdmin, 0, QueryConstants.GREATER_THAN);
            Criteria havingCrit = new Criteria(countCol, 2, QueryConstants.EQUAL);
            Long[] per = null;
            GroupByClause gpc = null;
            // The three permission types share a permission-ID filter and the not_admin HAVING.
            // side_load has no permission filter and uses its own HAVING.
            if(type.equalsIgnoreCase("dangerous_permission") || type.equalsIgnoreCase("native_messaging") || type.equalsIgnoreCase("web_request") || type.equalsIgnoreCase("side_load")){
                if(type.equalsIgnoreCase("dangerous_permission") || type.equalsIgnoreCase("native_messaging") || type.equalsIgnoreCase("web_request")){
                    if(type.equalsIgnoreCase("dangerous_permission")){
                        // dangerous_permission matches both permission IDs, while native_messaging
                        // and web_request each match one of them.
                        per = new Long[]{28l,55l};
                    }else if(type.equalsIgnoreCase("native_messaging")){
                        per = new Long[]{28l};
                    }else if(type.equalsIgnoreCase("web_request")){
                        per = new Long[]{55l};
                    }
                    cr = new Criteria(new Column("ExtensionPermissions","PERMISSIONS_ID"),per, QueryConstants.IN);
                    // Grouping by EXTENSION_ID with the HAVING returns each qualifying extension
                    // once.
                    gpc = new GroupByClause(groupByColumns, notAdminCrit);
                }
                if(type.equalsIgnoreCase("side_load")){
                    CaseExpression ce1 = new CaseExpression("side_loaded");
                    // Extensions pass side_load when at least one installation row has
                    // EXTN_INSTALL_TYPE equal to "sideload".
                    ce1.addWhen(new Criteria(new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"), "sideload", QueryConstants.EQUAL), 1);
                    Column sideLoadCount = ce1.count();
                    Criteria sideloadCriteria = new Criteria(sideLoadCount,0,QueryConstants.GREATER_THAN);
                    gpc = new GroupByClause(groupByColumns,sideloadCriteria);
                }
                // These INNER joins apply to all four filtered types. Only extensions with a
                // detected permission, installed on a computer with a ManagedResourceBsp row, can
                // be returned.
                sq.addJoin(new Join("ExtensionGroups","DetectedExtensionPermission",new String[]{"EXTENSION_GROUP_ID"},new String[]{"EXTENSION_GROUP_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("DetectedExtensionPermission","ExtensionPermissions",new String[]{"EXTN_PERMISSIONS"},new String[]{"PERMISSIONS_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ExtensionDetails","ResourceToExtensions",new String[]{"EXTENSION_ID"},new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("ResourceToExtensions","InstalledExtensionDetailsInResource",new String[]{"RES_TO_EXTN_ID"},new String[]{"RES_TO_EXTN_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ResourceToExtensions","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
                sq.setGroupByClause(gpc);
                // The managed criteria are added to the permission filter, or used alone for
                // side_load, where cr is still null.
                if(cr != null){
                    cr = cr.and(BMPCriteria.getManagedCriteria());
                }else{
                    cr = BMPCriteria.getManagedCriteria();
                }
            }
        }
        // The browser filter is always applied, whether or not a type filter built cr.
        Criteria browserCriteria = new Criteria(new Column("Browsers","BROWSER_ID"), browser_id, QueryConstants.EQUAL);
        if(cr != null){
            cr = cr.and(browserCriteria);
        }else{
            cr= browserCriteria;
        }
        Long customerId= CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        sq.setCriteria(cr.and(customerIdCriteria));
        // Values are read from the ExtensionDetails rows of the loaded DataObject and wrapped
        // directly as a JSONArray.
        return new JSONArray(DBUtil.getColumnValuesAsList(DataAccess.get(sq).getRows("ExtensionDetails"),"EXTENSION_ID"));
    }

    /**
     * Returns the PLUGIN_ID values for one browser and the current customer. The optional types
     * "unsigned" and "outdated" add joins and a HAVING condition grouped by plugin.
     */
    public JSONArray getPluginsInBrowser(JSONObject jsonObject) throws Exception{
        Long browser_id = jsonObject.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
        String type=jsonObject.getJSONObject("msg_header").getJSONObject("filters").optString("type");
        SelectQuery sq=new SelectQueryImpl(Table.getTable("Browsers"));
        sq.addJoin(new Join("Browsers","BrowsersGroup",new String[]{"BROWSER_ID"},new String[]{"BROWSER_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("BrowsersGroup","InstalledBrowsers",new String[]{"BROWSER_GROUP_ID"},new String[]{"BROWSER_GROUP_ID"},Join.INNER_JOIN));
        // CustomerInfo is joined through InstalledBrowsers, so the customer filter applies to the
        // browser installation, not to the plugin rows.
        sq.addJoin(new Join("InstalledBrowsers","CustomerInfo",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
        // A plugin is reached through BrowserPluginRel from the installed browser to
        // PluginDetails, and then up to its version group and plugin group.
        sq.addJoin(new Join("InstalledBrowsers","BrowserPluginRel",new String[]{"APPLICATION_ID"},new String[]{"APPLICATION_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("BrowserPluginRel","PluginDetails",new String[]{"INSTALLED_PLUGIN_ID"},new String[]{"PLUGIN_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("PluginDetails","PluginVersionGroups",new String[]{"PLUGIN_VERSION_GROUP_ID"},new String[]{"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("PluginVersionGroups","PluginGroups",new String[]{"PLUGIN_GROUP_ID"},new String[]{"PLUGIN_GROUP_ID"},Join.INNER_JOIN));
        Column pluginIDColumn = new Column("PluginDetails","PLUGIN_ID");
        sq.addSelectColumn(pluginIDColumn);
        Criteria cr = null;
        // Only "unsigned" and "outdated" change the joins and criteria. Other non-empty types
        // still pass a null group-by clause to the query.
        if(type!=null && !type.isEmpty()){
            List groupByColumns = new ArrayList();
            groupByColumns.add(pluginIDColumn);
            CaseExpression ce = new CaseExpression("unsigned");
            // A plugin counts as unsigned when at least one ResourceToPluginRel row has SIGNATURE
            // equal to "Unsigned".
            ce.addWhen(new Criteria(new Column("ResourceToPluginRel","SIGNATURE"),"Unsigned", QueryConstants.EQUAL),1);
            Column countUnsigned = ce.count();
            Criteria unsignedCrit = new Criteria(countUnsigned,0, QueryConstants.GREATER_THAN);
            CaseExpression ce1 = new CaseExpression("unsigned");
            // A plugin counts as outdated when at least one matched ResourceToComponents row has a
            // STATUS other than 101.
            ce1.addWhen(new Criteria(new Column("ResourceToComponents","STATUS"),101, QueryConstants.NOT_EQUAL),1);
            Column countOutdated = ce1.count();
            Criteria outdatedCriteria = new Criteria(countOutdated,0, QueryConstants.GREATER_THAN);
            GroupByClause gpc = null;
            if(type.equalsIgnoreCase("unsigned")){
                // For the unsigned filter, the resource relation is joined on INSTALLED_PLUGIN_ID
                // and then limited to computers with a ManagedResourceBsp row.
                sq.addJoin(new Join("PluginDetails","ResourceToPluginRel",new String[]{"PLUGIN_ID"},new String[]{"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ResourceToPluginRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
                gpc = new GroupByClause(groupByColumns,unsignedCrit);
                cr =BMPCriteria.getManagedCriteria();
            }else if(type.equalsIgnoreCase("outdated")){
                // For the outdated filter, the plugin group is matched to Components by CLS_ID
                // equal to CLASS_ID. ResourceToPluginRel is then tied to the same resource as the
                // component status.
                sq.addJoin(new Join("PluginGroups","Components",new String[]{"CLS_ID"},new String[]{"CLASS_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("Components","ResourceToComponents",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ResourceToComponents","ResourceToPluginRel",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ResourceToPluginRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ManagedComputer","ManagedResourceBsp", new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));

                gpc = new GroupByClause(groupByColumns,outdatedCriteria);
                cr =BMPCriteria.getManagedCriteria();
            }
            sq.setGroupByClause(gpc);
        }
        Criteria browserCriteria = new Criteria(new Column("Browsers", "BROWSER_ID"), browser_id ,QueryConstants.EQUAL);
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // The browser and customer filters are always applied, added to the managed criteria when
        // a type set them.
        if(cr != null){
            cr = cr.and(browserCriteria.and(customerCriteria));
        }else{
            cr = browserCriteria.and(customerCriteria);
        }
        sq.setCriteria(cr);
        // Values come from the PluginDetails rows of the loaded DataObject; with a type filter the
        // grouping returns each plugin once.
        return new JSONArray(DBUtil.getColumnValuesAsList(DataAccess.get(sq).getRows("PluginDetails"),"PLUGIN_ID"));
    }
}
