/*
 * Builds the managed-computer list for a profile view and adds three per-computer counts to it.
 * getSelectQuery keeps only rows whose ManagedComputer.MANAGED_STATUS equals 61. setCriteria
 * left-joins three derived tables on RESOURCE_ID: group memberships, non-default profiles and
 * extension-type profiles. It selects their counts, groups the result, applies the base class
 * criteria, then adds a customer filter and a default sort. Each subquery filters by the customer
 * id from CustomerInfoUtil and groups by resource id, so each joins at most one row per computer.
 */
package com.me.bmp.viewcontroller.common;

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
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class BSPProfileManagedComputerViewController extends BSPEmberTableController
{
    @Override
    public void setCriteria(final SelectQuery sQuery, final ViewContext viewCtx) {
        final DerivedTable associatedGroupTable = new DerivedTable("associatedgroup", this.getAssociatedGroupSubQuery());
        final DerivedTable profileCountTable = new DerivedTable("profiletable", this.getProfileTableSubQuery());
        final DerivedTable extensionTable = new DerivedTable("extensiontable", this.getExtensionTableQuery());
        // Left joins keep computers that have no matching rows in a derived table, so a computer
        // with no groups, profiles or extensions still appears, with a null count rather than
        // zero.
        sQuery.addJoin(new Join(Table.getTable("Resource"), associatedGroupTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        sQuery.addJoin(new Join(Table.getTable("Resource"), profileCountTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        sQuery.addJoin(new Join(Table.getTable("Resource"), extensionTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        // The derived tables are addressed by their aliases, and the lowercase column names match
        // the aliases set on the count columns in the subqueries.
        final Column associatedGroupCountColumn = Column.getColumn(associatedGroupTable.getTableAlias(), "associatedgroupcount", "AssociatedGroup.ASSOCIATEDGROUPCOUNT");
        final Column profileCountColumn = Column.getColumn(profileCountTable.getTableAlias(), "profilecount", "ProfileTable.PROFILECOUNT");
        final Column extensionCountColumn = Column.getColumn(extensionTable.getTableAlias(), "extensioncount", "ExtensionTable.EXTENSIONCOUNT");
        sQuery.addSelectColumn(associatedGroupCountColumn);
        sQuery.addSelectColumn(profileCountColumn);
        sQuery.addSelectColumn(extensionCountColumn);
        // The group-by covers only the columns selected at this point, before the base class runs.
        // Grouping by every selected column merges rows whose selected values are all identical.
        sQuery.setGroupByClause(new GroupByClause(sQuery.getSelectColumns()));
        super.setCriteria(sQuery, viewCtx);
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // With no customer id, the outer query gets no customer filter, but the subqueries have
        // already been built with that same value.
        if (customerId != null) {
            final Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // AND-ing with any existing criteria keeps the filters the base class applied.
            sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(customerCriteria) : customerCriteria);
        }
        // The sort by computer name is added only when no sort column is set yet, so an existing
        // sort takes precedence.
        if (sQuery.getSortColumns().size() == 0) {
            final SortColumn sort = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            sQuery.addSortColumn(sort);
        }
    }
    
    @Override
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        final SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);
        final Criteria dcManagedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS", "ManagedComputer.MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        // Existing criteria from the base query are kept and narrowed by the managed-status test.
        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(dcManagedCriteria) : dcManagedCriteria);
        return sQuery;
    }
    
    /**
     * Counts group memberships per member resource. For example, a computer that belongs to three
     * custom groups yields one row with RESOURCE_ID set to that computer and associatedgroupcount
     * 3. The member column is aliased RESOURCE_ID so the outer join can match it against
     * Resource.RESOURCE_ID.
     */
    private SelectQuery getAssociatedGroupSubQuery() {
        final SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        final Column resourceColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID", "RESOURCE_ID");
        sQuery.addSelectColumn(resourceColumn);
        final Column groupResourceCount = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID").count();
        groupResourceCount.setColumnAlias("associatedgroupcount");
        sQuery.addSelectColumn(groupResourceCount);
        // The inner joins to Resource and CustomerInfo drop membership rows whose resource has no
        // matching customer, and they make Resource.CUSTOMER_ID available for the filter below.
        final Join resourceJoin = new Join("CustomGroupMemberRel", "Resource", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        final Join customerInfoJoin = new Join("Resource", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN);
        sQuery.addJoin(resourceJoin);
        sQuery.addJoin(customerInfoJoin);
        final Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
        sQuery.setCriteria(resourceCustomerCriteria);
        final List<Column> groupByList = new ArrayList<Column>();
        groupByList.add(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        final GroupByClause groupByClause = new GroupByClause(groupByList);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }
    
    /**
     * Counts, per resource, the profiles recorded in RecentProfileForResource, leaving out types
     * listed in BMPProfileConstant.BSP_DEFAULT_PROFILE_EXCLUDE. Both the resource and the
     * profile's customer link must match the current customer.
     */
    private SelectQuery getProfileTableSubQuery() {
        final SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
        sQuery.addJoin(new Join("Profile", "RecentProfileForResource", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
        // The inner joins that follow require a RecentProfileForResource row linked to a
        // ManagedResourceBsp entry, so the preceding left join keeps no profile that lacks such a
        // row.
        sQuery.addJoin(new Join("RecentProfileForResource", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN));
        sQuery.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
        final Column profileCount = Column.getColumn("Profile", "PROFILE_ID").count();
        profileCount.setColumnAlias("profilecount");
        sQuery.addSelectColumn(profileCount);
        final Column ResourceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID", "RESOURCE_ID");
        sQuery.addSelectColumn(ResourceIdCol);
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        final Criteria profileCustomerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        sQuery.setCriteria(resourceCustomerCriteria.and(profileCustomerCriteria).and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_DEFAULT_PROFILE_EXCLUDE, QueryConstants.NOT_IN)));
        final List<Column> groupByList = new ArrayList<Column>();
        // Grouping by RecentProfileForResource.RESOURCE_ID gives one count per resource, matching
        // the outer join key.
        groupByList.add(ResourceIdCol);
        final GroupByClause groupByClause = new GroupByClause(groupByList);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }
    
    /**
     * Uses the same join path and customer filters as getProfileTableSubQuery. It differs only in
     * the type filter: it counts profiles whose PROFILE_TYPE is in
     * BMPProfileConstant.BSP_EXTENSION_TYPES rather than excluded from the default list.
     */
    private SelectQuery getExtensionTableQuery() {
        final SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
        sQuery.addJoin(new Join("Profile", "RecentProfileForResource", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
        sQuery.addJoin(new Join("RecentProfileForResource", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN));
        sQuery.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
        final Column extensionCount = Column.getColumn("Profile", "PROFILE_ID").count();
        extensionCount.setColumnAlias("extensioncount");
        sQuery.addSelectColumn(extensionCount);
        final Column ResourceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID", "RESOURCE_ID");
        sQuery.addSelectColumn(ResourceIdCol);
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        final Criteria profileCustomerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        sQuery.setCriteria(resourceCustomerCriteria.and(profileCustomerCriteria).and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_EXTENSION_TYPES, QueryConstants.IN)));
        final List<Column> groupByList = new ArrayList<Column>();
        groupByList.add(ResourceIdCol);
        final GroupByClause groupByClause = new GroupByClause(groupByList);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }
}
