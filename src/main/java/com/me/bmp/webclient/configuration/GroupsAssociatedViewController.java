/*
 * Filters profile-association table views by the request's PROFILE_ID, an optional status label
 * and the current customer, and picks the profile column by view name. Computer-association views
 * match on Profile and also require managed resources. Group-association views match on
 * RecentProfileForGroup. The criteria are set before the superclass's setCriteria runs, so it sees
 * them, and views matching neither branch keep whatever criteria the query had.
 */
package com.me.bmp.webclient.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.servlet.http.HttpServletRequest;

public class GroupsAssociatedViewController extends BSPEmberTableController {

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String profileID = request.getParameter("PROFILE_ID");
        request.getParameter("profile_status");
        String group_status = request.getParameter("individual_profile_group_status");
        String computer_status = request.getParameter("individual_profile_computer_status");
        String viewName = viewCtx.getModel().getViewName();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // Because && binds tighter than ||, the PROFILE_ID null check covers only
        // BSPProfilecomputerassociate; BSPExtensioncomputerdistribute enters this branch even
        // without PROFILE_ID, and the same holds for groupsassociatedwithextension below.
        if ((profileID != null && viewName.equalsIgnoreCase("BSPProfilecomputerassociate") 
				|| viewName.equalsIgnoreCase("BSPExtensioncomputerdistribute"))) {
            Criteria cri = new Criteria(new Column("Profile", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
            // A missing status or the value "all" in any case adds no label filter, so every
            // configuration status is listed.
            if (computer_status != null && !computer_status.equalsIgnoreCase("all")) {
                cri = cri.and(new Criteria(new Column("ConfigStatusDefn", "LABEL"), computer_status, QueryConstants.EQUAL));
            }
            cri = cri.and(BMPCriteria.getManagedCriteria());
            cri = cri.and(customerIdCriteria);
            // This replaces, rather than extends, any criteria already on the query.
            selectQuery.setCriteria(cri);
        } else if (profileID != null && viewName.equalsIgnoreCase("BSPGroupsassociatedwithprofile")
                || viewName.equalsIgnoreCase("groupsassociatedwithextension")) {
            Criteria cri = new Criteria(new Column("RecentProfileForGroup", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
            if (group_status != null && !group_status.equalsIgnoreCase("all")) {
                cri = cri.and(new Criteria(new Column("ConfigStatusDefn", "LABEL"), group_status, QueryConstants.EQUAL));
            }
            cri = cri.and(customerIdCriteria);
            selectQuery.setCriteria(cri);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
