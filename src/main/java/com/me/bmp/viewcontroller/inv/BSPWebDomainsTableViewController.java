/*
 * Builds the web-domains inventory table: one row per resource, domain and plugin group, with the
 * plugin names from PluginVersionGroups. getSelectQuery adds a computed PLUGINS column and the
 * grouping. setCriteria first applies the base class criteria, then an optional single-resource
 * filter from the request, then customer filters on every table involved.
 */
package com.me.bmp.viewcontroller.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class BSPWebDomainsTableViewController extends BSPEmberTableController
{
    @Override
    public void setCriteria(final SelectQuery sQuery, final ViewContext viewCtx) {
        super.setCriteria(sQuery, viewCtx);
        final String resource_id = viewCtx.getRequest().getParameter("resource_id");
        // A missing or blank resource_id leaves the view unfiltered by resource. A non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        if (resource_id != null && !resource_id.trim().isEmpty()) {
            final Criteria resourceTableCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Long.valueOf(Long.parseLong(resource_id.trim())), QueryConstants.EQUAL);
            sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(resourceTableCri) : resourceTableCri);
        }
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        final Criteria webDomainsCustomerCriteria = new Criteria(Column.getColumn("WebDomains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // PluginDetails and PluginGroups rows match either the current customer or a null
        // CUSTOMER_ID, so rows with no customer set show for every customer. WebDomains and
        // Resource must match the customer exactly.
        final Criteria pluginDetailsCustomerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).or(Column.getColumn("PluginDetails", "CUSTOMER_ID"), null, QueryConstants.EQUAL);
        final Criteria pluginGroupsCustomerCriteria = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).or(Column.getColumn("PluginGroups", "CUSTOMER_ID"), null, QueryConstants.EQUAL);
        final Criteria customerCriteria = webDomainsCustomerCriteria.and(resourceCustomerCriteria).and(pluginDetailsCustomerCriteria.and(pluginGroupsCustomerCriteria));
        // The customer filter is AND-ed after the optional resource filter, so both apply
        // together.
        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(customerCriteria) : customerCriteria);
    }
    
    @Override
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        final SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);
        // The database function ARRAY_STRING_ARRAY_ARG receives the plugin-name column, the
        // PluginVersionGroups table and the pair of PLUGIN_GROUP_ID columns that link
        // PluginVersionGroups to the current PluginGroups row.
        final Column pluginNameArrayColumn = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[] { Column.getColumn("PluginVersionGroups", "PLUGIN_NAME"), 
                    Table.getTable("PluginVersionGroups"), 
                    Column.getColumn("PluginGroups", "PLUGIN_GROUP_ID"), 
                    Column.getColumn("PluginVersionGroups", "PLUGIN_GROUP_ID") });
        pluginNameArrayColumn.setColumnAlias("PLUGINS");
        // The result is typed as a string.
        pluginNameArrayColumn.setType(Types.VARCHAR);
        sQuery.addSelectColumn(pluginNameArrayColumn);
        // Every column in this list becomes a grouping key, so the query returns one row per
        // distinct combination of domain, visit data, zone, resource and plugin group. PLUGINS is
        // computed within each such group.
        final List<Column> list = new ArrayList<Column>();
        list.add(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"));
        list.add(Column.getColumn("ResourceToWebDomains", "NO_OF_VISITS"));
        list.add(Column.getColumn("IEZones", "ZONE_NAME"));
        list.add(Column.getColumn("ResourceToWebDomains", "LAST_VISIT"));
        list.add(Column.getColumn("ResourceToWebDomains", "ZONE"));
        list.add(Column.getColumn("Resource", "NAME"));
        list.add(Column.getColumn("Resource", "RESOURCE_ID"));
        list.add(Column.getColumn("PluginGroups", "PLUGIN_GROUP_ID"));
        final GroupByClause groupByClause = new GroupByClause(list);
        sQuery.setGroupByClause(groupByClause);
        return sQuery; 
    }
}
