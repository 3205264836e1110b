/*
 * Narrows and aggregates a table of browser plugins. setCriteria keeps rows with managed status 61
 * and ANDs on three more filters: plugin ids from the "plugin_type" parameter, obsolete status ids
 * when "obsolete_plugin_type" is given, and the current customer. getSelectQuery adds signed and
 * unsigned counts to the base query and groups by a fixed set of columns so each count is per
 * group. A static list of obsolete status ids is built by the first constructor to run and then
 * shared by every instance.
 */
package com.me.bmp.webclient.inv.browsers.plugins;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class BrowserDetailsPluginsViewController extends BSPEmberTableController {

  /**
   * Volatile, so a thread that reads the reference as non-null also sees the two ids already
   * added. If two constructors race, each may build its own list, but both lists hold the same
   * values.
   */
  private static volatile List<Integer> obsoletePluginStatusList = null;
	public BrowserDetailsPluginsViewController(){
    if(obsoletePluginStatusList == null) {
      // Filled before it is shared, so no instance sees it part filled.
      List<Integer> statusList = new ArrayList<> ();
      statusList.add(102);
      statusList.add(203);
      obsoletePluginStatusList = statusList;
    }
	}
	@Override
	public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
			super.setCriteria(sQuery, viewCtx);
      
     HttpServletRequest req = viewCtx.getRequest();
      String plugin_type = req.getParameter("plugin_type");
      String obsolete_plugin_type = req.getParameter("obsolete_plugin_type");

      Criteria managedComputerCr = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
      // Earlier criteria from super stay in force. After this step the query always has criteria,
      // which lets later steps call getCriteria().and without a null check.
      Criteria cr = sQuery.getCriteria() != null ? sQuery.getCriteria().and(managedComputerCr) : managedComputerCr;
      sQuery.setCriteria(cr);
      
      // A missing or empty value, or "all", leaves plugin ids unfiltered.
      if(plugin_type != null && !plugin_type.isEmpty() && !plugin_type.equalsIgnoreCase("all")){
        // "unsigned" must be removed before "signed"; in the other order "unsigned" would leave
        // "un" behind. For example, "12,signed" becomes "12,", and "unsigned" becomes "", which
        // takes the else branch.
        plugin_type = plugin_type.replace("unsigned","");
        plugin_type = plugin_type.replace("signed","");
        if(!plugin_type.trim().isEmpty()){
          // Ids stay strings after the split. "12,34" gives IN ("12","34"). Java's split drops
          // trailing empty strings, so "12," gives only "12".
          Criteria pluginIdCriteria = new Criteria(new Column("PluginDetails", "PLUGIN_ID"), Arrays.asList(plugin_type.split(",")).toArray(), QueryConstants.IN);
          sQuery.setCriteria(sQuery.getCriteria().and(pluginIdCriteria));  
        }else{
          // Only signature keywords were sent, so an EQUAL criterion with a null value is added in
          // place of an id list.
          Criteria pluginIdCriteria = new Criteria(new Column("PluginDetails", "PLUGIN_ID"), null, QueryConstants.EQUAL);
          sQuery.setCriteria(sQuery.getCriteria().and(pluginIdCriteria));  
        }
      }
      // Any value other than empty or "all" applies the same fixed status list; the parameter's
      // text is not used beyond this check.
      if(obsolete_plugin_type != null && !obsolete_plugin_type.isEmpty() && !obsolete_plugin_type.equalsIgnoreCase("all")){
         Criteria pluginCriteria = new Criteria(Column.getColumn("AffectedComponentNetworkStatus", "STATUS_ID"), obsoletePluginStatusList, QueryConstants.IN);
          sQuery.setCriteria(sQuery.getCriteria().and(pluginCriteria));
      }
      Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
      Criteria pluginDetailsCustomerCri = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
      Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
      // Both the resource and the plugin row must belong to the current customer.
      Criteria customerCriteria = resourceCustomerCriteria.and(pluginDetailsCustomerCri);

      sQuery.setCriteria(sQuery.getCriteria().and(customerCriteria));   
	}

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // The base query is built first; the two counts are appended to its columns.
        SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);

        CaseExpression signed_ce = new CaseExpression("SIGNATURE");
        // Rows whose SIGNATURE equals "Signed" yield 1, and other rows yield no value. count()
        // therefore counts only signed rows in each group.
        signed_ce.addWhen(new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "Signed", QueryConstants.EQUAL, false), 1);
        Column signedCount = signed_ce.count();
        signedCount.setColumnAlias("signedcount");
        sQuery.addSelectColumn(signedCount);

        CaseExpression unsigned_ce = new CaseExpression("SIGNATURE");
        unsigned_ce.addWhen(new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "UnSigned", QueryConstants.EQUAL, false), 1);
        Column unsignedCount = unsigned_ce.count();
        unsignedCount.setColumnAlias("unsignedplugincount");
        sQuery.addSelectColumn(unsignedCount);

        // The counts are aggregates, so rows are grouped by plugin, version, status and component
        // columns to give one count per combination.
        GroupByClause groupBy = new GroupByClause(getGroupByColumns());
        sQuery.setGroupByClause(groupBy);

        return sQuery;
    }

    private static List getGroupByColumns() {
        List<Column> list = new ArrayList<Column>();
        list.add(Column.getColumn("PluginGroups", "PLUGIN_TYPE"));
        list.add(Column.getColumn("PluginVersionGroups", "PLUGIN_VERSION_GROUP_ID"));
        list.add(Column.getColumn("ComponentPatchStatusDefinition", "STATUS_DEF"));
        list.add(Column.getColumn("PluginDetails", "PLUGIN_ID"));
        list.add(Column.getColumn("PluginGroups", "CLS_ID"));
        list.add(Column.getColumn("PluginVersionGroups", "MAJOR_PLUGIN_VERSION"));
        list.add(Column.getColumn("PluginVersionGroups", "PLUGIN_NAME"));
        list.add(Column.getColumn("Components", "CLASS_ID"));
        list.add(Column.getColumn("Components", "COMPONENT_ID"));
        return list;
    }
}
