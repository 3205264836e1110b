/*
 * Configures the computer inventory table query. setCriteria left-joins three grouped subqueries
 * that count browsers, plugins and extensions per managed resource. It then lets the parent apply
 * its criteria and ANDs on customer, domain and dashboard filters taken from request parameters.
 * getSelectQuery adds the shared managed-computer criteria to the parent's query. When no sort is
 * set, setCriteria sorts by resource id.
 */
package com.me.bmp.webclient.bmp.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class InvComputerViewController extends BSPEmberTableController {

    /**
     * Joins and count columns are added before super.setCriteria, and the filters after it, so
     * each filter is ANDed onto whatever criteria the parent set.
     */
    @Override
    public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
        //Join the query with the main table to get the count of browsers, plugins and extensions

        DerivedTable browserTable = new DerivedTable("browsertable", getBrowserTableQuery());
        // LEFT_JOIN keeps computers that have no browser rows; their count column is null instead
        // of the row being dropped. The derived table exposes its id under the lowercase alias
        // "managed_resource_id", which is the join column named here.
        Join browserTableJoin = new Join(Table.getTable("ManagedResourceBsp"), browserTable, new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"managed_resource_id"}, Join.LEFT_JOIN);
        sQuery.addJoin(browserTableJoin);

        DerivedTable pluginTable = new DerivedTable("plugintable", getpluginTableQuery());
        Join pluginTableJoin = new Join(Table.getTable("ManagedResourceBsp"), pluginTable, new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"managed_resource_id"}, Join.LEFT_JOIN);
        sQuery.addJoin(pluginTableJoin);

        DerivedTable extensionTable = new DerivedTable("extensiontable", getExtensionTableQuery());
        Join extensionTableJoin = new Join(Table.getTable("ManagedResourceBsp"), extensionTable, new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"managed_resource_id"}, Join.LEFT_JOIN);
        sQuery.addJoin(extensionTableJoin);

        // The third argument is the column alias the view reads, such as
        // BrowserTable.BROWSERCOUNT.
        sQuery.addSelectColumn(Column.getColumn("browsertable", "browsercount", "BrowserTable.BROWSERCOUNT"));
        sQuery.addSelectColumn(Column.getColumn("plugintable", "plugincount", "PluginTable.PLUGINCOUNT"));
        sQuery.addSelectColumn(Column.getColumn("extensiontable", "extensioncount", "ExtensionTable.EXTENSIONCOUNT"));

        super.setCriteria(sQuery, viewCtx);

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The customer filter is added only when a customer id is available.
        if (customerId != null) {
            Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            sQuery.setCriteria(sQuery.getCriteria() != null ? sQuery.getCriteria().and(customerCriteria) : customerCriteria);
        }
        HttpServletRequest request = viewCtx.getRequest();
        String computerScoredeviceIds = request.getParameter("computerscore");
        String nonComplianceCategory = request.getParameter("nonComplianceCategory");
        String domain = request.getParameter("Domain");

        // Missing, empty or "all" (ignoring case) skips the domain filter.
        if (domain != null && !domain.isEmpty() && !domain.equalsIgnoreCase("all")) {
            Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
            sQuery.setCriteria(sQuery.getCriteria() != null ? sQuery.getCriteria().and(domainCriteria) : domainCriteria);
        }
        // Added Criteria for DashBoard Computer Health IDs
        String computerHealthdeviceIds = request.getParameter("computerhealth");
        // The dashboard parameters carry a keyword followed by comma-separated resource ids. If
        // computerhealth is missing, empty or "all", neither nonComplianceCategory nor
        // computerscore is applied here.
        if (computerHealthdeviceIds != null && !computerHealthdeviceIds.equalsIgnoreCase("all") && computerHealthdeviceIds != null && !computerHealthdeviceIds.isEmpty()) {
            if (computerHealthdeviceIds.contains("compliance")) {
                // Every occurrence of the keyword is removed; e.g. "compliance101,102" becomes
                // "101,102" and yields MANAGED_RESOURCE_ID IN ("101","102"). A bare "compliance"
                // leaves an empty string, and an equality with null is added in place of an empty
                // IN list.
                computerHealthdeviceIds = computerHealthdeviceIds.replace("compliance", "");
                if (!computerHealthdeviceIds.isEmpty()) {
                    Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), Arrays.asList(computerHealthdeviceIds.split(",")).toArray(), QueryConstants.IN);
                    sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                } else {
                    Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), null, QueryConstants.EQUAL);
                    sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                }
            } else {
                //Added Criteria for Non Complaince key ID
                if (nonComplianceCategory != null && !nonComplianceCategory.equalsIgnoreCase("all")) {
                    // Category keywords are stripped the same way, e.g. "dlp5,7" becomes "5,7";
                    // this branch and the score branch below can both apply, and their filters are
                    // ANDed.
                    nonComplianceCategory = nonComplianceCategory.replace("threatprevention", "");
                    nonComplianceCategory = nonComplianceCategory.replace("dlp", "");
                    nonComplianceCategory = nonComplianceCategory.replace("vulnerable", "");
                    if (!nonComplianceCategory.isEmpty()) {
                        Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), Arrays.asList(nonComplianceCategory.split(",")).toArray(), QueryConstants.IN);
                        sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                    } else {
                        Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), null, QueryConstants.EQUAL);
                        sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                    }
                }
                //Added Criteria for ComputerScore Key IDs
                if (computerScoredeviceIds != null && !computerScoredeviceIds.equalsIgnoreCase("all")) {
                    // "highvul", "vulnerable", "lowrisk" and "secure" are removed, leaving the id
                    // list; a keyword alone produces the null-equality criterion.
                    computerScoredeviceIds = computerScoredeviceIds.replace("highvul", "");
                    computerScoredeviceIds = computerScoredeviceIds.replace("vulnerable", "");
                    computerScoredeviceIds = computerScoredeviceIds.replace("lowrisk", "");
                    computerScoredeviceIds = computerScoredeviceIds.replace("secure", "");
                    if (!computerScoredeviceIds.isEmpty()) {
                        Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), Arrays.asList(computerScoredeviceIds.split(",")).toArray(), QueryConstants.IN);
                        sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                    } else {
                        Criteria managedResourceCriteria = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), null, QueryConstants.EQUAL);
                        sQuery.setCriteria(sQuery.getCriteria().and(managedResourceCriteria));
                    }
                }
            }
        }
        // Falling back to ascending resource id gives a fixed row order when the request supplies
        // no sort.
        if (sQuery.getSortColumns().size() == 0) {
            sQuery.addSortColumn(new SortColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), true));
        }
    }

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // The managed-computer criteria from BMPCriteria are ANDed onto whatever the parent query
        // already filters on.
        SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);
        Criteria managedCriteria = BMPCriteria.getManagedCriteria();
        sQuery.setCriteria(sQuery.getCriteria() != null ? sQuery.getCriteria().and(managedCriteria) : managedCriteria);
        return sQuery;
    }

    /**
     * Produces one row per resource: the count of its RES_BROWSER_ID values (aliased browsercount)
     * and its id (aliased managed_resource_id); e.g. a resource with three browser rows gives (3,
     * id). The plugin and extension builders below follow the same shape.
     */
    private static SelectQuery getBrowserTableQuery() {
        SelectQuery browsertableQuery = new SelectQueryImpl(Table.getTable("ResourceToBrowserRel"));
        Column resBrowserIDCount = Column.getColumn("ResourceToBrowserRel", "RES_BROWSER_ID").count();
        resBrowserIDCount.setColumnAlias("browsercount");

        Column managedResourceIDCol = Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID", "managed_resource_id");
        // The inner join with Resource is what makes the Resource.CUSTOMER_ID filter below
        // possible, so only the current customer's resources are counted.
        Join resourceJoin = new Join("ResourceToBrowserRel", "Resource",
                new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
        browsertableQuery.addJoin(resourceJoin);
        browsertableQuery.addSelectColumn(resBrowserIDCount);
        browsertableQuery.addSelectColumn(managedResourceIDCol);
        List<com.adventnet.ds.query.Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"));
        com.adventnet.ds.query.GroupByClause groupByClause = new com.adventnet.ds.query.GroupByClause(groupByList);
        browsertableQuery.setGroupByClause(groupByClause);

        // The customer id is fetched again each time the subquery is built, that is on every
        // setCriteria call.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                customerID, QueryConstants.EQUAL);

        // A newly built query normally has no criteria yet; the null check lets the customer
        // filter either stand alone or be ANDed on.
        Criteria finalCriteria = (browsertableQuery.getCriteria() != null) ? browsertableQuery.getCriteria().and(resourceCustomerCriteria) : resourceCustomerCriteria;

        browsertableQuery.setCriteria(finalCriteria);
        return browsertableQuery;
    }

    /**
     * Counts INSTALLED_PLUGIN_ID per resource as plugincount, scoped to the current customer
     * through Resource.
     */
    private static SelectQuery getpluginTableQuery() {
        SelectQuery plugintableQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
        Column installedPluginCount = Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID").count();
        installedPluginCount.setColumnAlias("plugincount");

        Column managedResourceId = Column.getColumn("ResourceToPluginRel", "MANAGED_RESOURCE_ID", "managed_resource_id");
        Join resourceJoin = new Join("ResourceToPluginRel", "Resource",
                new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
        plugintableQuery.addJoin(resourceJoin);
        plugintableQuery.addSelectColumn(installedPluginCount);
        plugintableQuery.addSelectColumn(managedResourceId);
        List<com.adventnet.ds.query.Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ResourceToPluginRel", "MANAGED_RESOURCE_ID"));
        com.adventnet.ds.query.GroupByClause groupByClause = new com.adventnet.ds.query.GroupByClause(groupByList);
        plugintableQuery.setGroupByClause(groupByClause);

        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                customerID, QueryConstants.EQUAL);

        Criteria finalCriteria = (plugintableQuery.getCriteria() != null) ? plugintableQuery.getCriteria().and(resourceCustomerCriteria) : resourceCustomerCriteria;
        plugintableQuery.setCriteria(finalCriteria);
        return plugintableQuery;
    }

    /**
     * Counts EXTENSION_ID per resource as extensioncount, scoped to the current customer through
     * Resource.
     */
    private static SelectQuery getExtensionTableQuery() {
        SelectQuery extensionTableQuery = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));

        Column extensionCountCol = Column.getColumn("ResourceToExtensions", "EXTENSION_ID").count();
        extensionCountCol.setColumnAlias("extensioncount");

        Column managedResourceId = Column.getColumn("ResourceToExtensions", "MANAGED_RESOURCE_ID", "managed_resource_id");
        Join resourceJoin = new Join("ResourceToExtensions", "Resource",
                new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
        extensionTableQuery.addJoin(resourceJoin);
        extensionTableQuery.addSelectColumn(extensionCountCol);
        extensionTableQuery.addSelectColumn(managedResourceId);
        List<com.adventnet.ds.query.Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn("ResourceToExtensions", "MANAGED_RESOURCE_ID"));
        com.adventnet.ds.query.GroupByClause groupByClause = new com.adventnet.ds.query.GroupByClause(groupByList);
        extensionTableQuery.setGroupByClause(groupByClause);

        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                customerID, QueryConstants.EQUAL);

        Criteria finalCriteria = (extensionTableQuery.getCriteria() != null) ? extensionTableQuery.getCriteria().and(resourceCustomerCriteria) : resourceCustomerCriteria;
        extensionTableQuery.setCriteria(finalCriteria);
        return extensionTableQuery;
    }
}
