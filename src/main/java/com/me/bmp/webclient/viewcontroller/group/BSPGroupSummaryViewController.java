/*
 * Builds the query behind a table of groups, each row carrying three counts: member resources,
 * profiles and extensions for that group. getSelectQuery narrows the inherited query to groups
 * whose GROUP_TYPE is 1 and whose GROUP_CATEGORY is neither 10 nor 2. setCriteria left-joins three
 * grouped sub-queries as derived tables and selects their counts. It then hands over to the
 * superclass, ANDs a customer filter onto the result and adds a default sort. Every sub-query and
 * the outer filter read the current customer id from CustomerInfoUtil when the query is built.
 */
package com.me.bmp.webclient.viewcontroller.group;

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

public class BSPGroupSummaryViewController extends BSPEmberTableController
{
    @Override
    public void setCriteria(SelectQuery sQuery,ViewContext viewCtx) {

        // Left join, so a group with no counted members still shows, with a null count. The join
        // matches Resource.RESOURCE_ID to the sub-query's GROUP_RESOURCE_ID, which is aliased
        // RESOURCE_ID.
        DerivedTable associatedGroupTable = new DerivedTable("associatedgroup",this.getAssociatedGroupSubQuery());
        sQuery.addJoin(new Join(Table.getTable("Resource"),associatedGroupTable,new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        // Refers to the derived table by its alias and to the "associatedgroupcount" alias set
        // inside the sub-query. Both names must match or the column cannot resolve.
        Column groupCountColumn = Column.getColumn(associatedGroupTable.getTableAlias(),"associatedgroupcount","AssociatedGroup.ASSOCIATEDGROUPCOUNT");
        
        DerivedTable profileTable = new DerivedTable("profiletable",this.getProfileTableSubQuery());
        // Rows are matched on GROUP_ID from RecentProfileForGroup. A group with no qualifying
        // profiles gets a null profile count rather than being dropped.
        sQuery.addJoin(new Join(Table.getTable("RecentProfileForGroup"),profileTable,new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},Join.LEFT_JOIN));
        Column profileCountColumn = Column.getColumn(profileTable.getTableAlias(),"profilecount","ProfileTable.PROFILECOUNT");
        
        DerivedTable extensionTable = new DerivedTable("extensiontable",this.getExtensionTableQuery());
        sQuery.addJoin(new Join(Table.getTable("RecentProfileForGroup"),extensionTable,new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},Join.LEFT_JOIN));
        Column extensionCountColumn = Column.getColumn(extensionTable.getTableAlias(),"extensioncount","ExtensionTable.EXTENSIONCOUNT");
        
        sQuery.addSelectColumn(groupCountColumn);
        sQuery.addSelectColumn(profileCountColumn);
        sQuery.addSelectColumn(extensionCountColumn);
        // Groups by every column selected so far, the three counts included. Each count is a
        // single value per joined row, so grouping by it is valid, and rows repeated by the joins
        // collapse into one.
        sQuery.setGroupByClause(new GroupByClause(sQuery.getSelectColumns()));
        super.setCriteria(sQuery, viewCtx);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria resourceCustomerCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.RESOURCE_ID"), customerId, QueryConstants.EQUAL);
        // Keeps any criteria the superclass set and ANDs the customer filter onto them. If there
        // are none, the filter stands alone.
        sQuery.setCriteria(sQuery.getCriteria()!= null ? sQuery.getCriteria().and(resourceCustomerCri): resourceCustomerCri);
        // The default sort, ascending by resource NAME, applies only when no sort column has been
        // set, so a user-chosen sort is kept.
        if(sQuery.getSortColumns().size()==0){
            sQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"),true));
        }
    }
    
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);
        Criteria categoryNotInCriteria = new Criteria(Column.getColumn("CustomGroup","GROUP_CATEGORY"),new Integer[]{10,2},QueryConstants.NOT_IN);
        Criteria typeCriteria = new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"),1,QueryConstants.EQUAL);
        // The type and category conditions are combined first and then ANDed onto any inherited
        // criteria, or used alone if there are none.
        Criteria finalCriteria = sQuery.getCriteria()!= null ? sQuery.getCriteria().and(typeCriteria.and(categoryNotInCriteria)) : typeCriteria.and(categoryNotInCriteria) ;
        sQuery.setCriteria(finalCriteria);
        return sQuery;
    }

    /**
     * Counts the members of each group. The inner joins keep only members found in
     * ManagedResourceBsp and in Resource with the current customer id. For example, members A and
     * B that qualify plus member C that is absent from ManagedResourceBsp give a count of 2. A
     * group with no qualifying members has no row at all.
     */
    private SelectQuery getAssociatedGroupSubQuery() {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        Join managedResourceBSPJoin = new Join ("CustomGroupMemberRel", "ManagedResourceBsp", new String [] {"MEMBER_RESOURCE_ID"}, new String [] {"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN);
        Join resourceJoin = new Join ("ManagedResourceBsp", "Resource", new String [] {"MANAGED_RESOURCE_ID"}, new String [] {"RESOURCE_ID"}, Join.INNER_JOIN);
        sQuery.addJoin(managedResourceBSPJoin);
        sQuery.addJoin(resourceJoin);
        Column associatedGroupCountColumn = Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID").count();
        associatedGroupCountColumn.setColumnAlias("associatedgroupcount");
        // Aliased RESOURCE_ID so the outer join can match it against Resource.RESOURCE_ID.
        Column resourceIdColumn = Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID","RESOURCE_ID");
        sQuery.addSelectColumn(associatedGroupCountColumn);
        sQuery.addSelectColumn(resourceIdColumn);
        Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
        sQuery.setCriteria(resourceCustomerCriteria);
        List<Column> groupByList = new ArrayList<Column>();
        groupByList.add(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(groupByList);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }

    /**
     * Counts each group's profiles for the current customer, leaving out the types in
     * BSP_DEFAULT_PROFILE_EXCLUDE. RecentProfileForGroup is left-joined, so a profile tied to no
     * group falls into a null GROUP_ID bucket, which matches no group in the outer join.
     */
    private SelectQuery getProfileTableSubQuery() {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
        sQuery.addJoin(new Join("Profile", "RecentProfileForGroup",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
        sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.INNER_JOIN));
        Criteria profileCustomerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);  //ProfileToCustomerRel -> Customer_ID = ?
        Criteria profileTypeCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_DEFAULT_PROFILE_EXCLUDE, QueryConstants.NOT_IN);
        sQuery.setCriteria(profileCustomerCriteria.and(profileTypeCriteria));
        // count() on RecentProfileForGroup.PROFILE_ID counts only non-null values, so profiles
        // with no group add nothing to any count.
        Column profileIdCount = Column.getColumn("RecentProfileForGroup", "PROFILE_ID").count();
        profileIdCount.setColumnAlias("profilecount");
        Column groupIdColumn = Column.getColumn("RecentProfileForGroup", "GROUP_ID", "GROUP_ID");
        sQuery.addSelectColumn(profileIdCount);
        sQuery.addSelectColumn(groupIdColumn);
        List<Column> groupByColumn = new ArrayList<Column>();
        groupByColumn.add(groupIdColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumn);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }

    /**
     * Same shape as the profile sub-query, but it counts only profile types in BSP_EXTENSION_TYPES
     * (IN instead of NOT_IN). Its count column is aliased "extensioncount" for the outer select.
     */
    private SelectQuery getExtensionTableQuery() {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
        sQuery.addJoin(new Join("Profile", "RecentProfileForGroup",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.LEFT_JOIN));
        sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel",new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.INNER_JOIN));
        Criteria profileCustomerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);  //ProfileToCustomerRel -> Customer_ID = ?
        Criteria profileTypeCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_EXTENSION_TYPES, QueryConstants.IN);
        sQuery.setCriteria(profileCustomerCriteria.and(profileTypeCriteria));
        Column profileIdCount = Column.getColumn("RecentProfileForGroup", "PROFILE_ID").count();
        profileIdCount.setColumnAlias("extensioncount");
        Column groupIdColumn = Column.getColumn("RecentProfileForGroup", "GROUP_ID", "GROUP_ID");
        sQuery.addSelectColumn(profileIdCount);
        sQuery.addSelectColumn(groupIdColumn);
        List<Column> groupByColumn = new ArrayList<Column>();
        groupByColumn.add(groupIdColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumn);
        sQuery.setGroupByClause(groupByClause);
        return sQuery;
    }
}
