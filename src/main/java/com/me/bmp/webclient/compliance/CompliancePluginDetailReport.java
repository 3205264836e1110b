/*
 * Filters the plugin detail table view to unsigned plugins on the current customer's managed
 * computers, optionally for one resource. The built filter is ANDed onto any criteria the query
 * already had. The superclass setCriteria then runs on the combined query.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;

import javax.servlet.http.HttpServletRequest;

public class CompliancePluginDetailReport extends BSPEmberTableController {

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String resoureid = request.getParameter("resource_id");
        Criteria cr = new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "Unsigned", QueryConstants.EQUAL);
        // The resource id is compared as the raw request string and is not parsed, so any value
        // except "all" or an absent one becomes a filter.
        if (resoureid != null && !resoureid.equals("all")) {
            Criteria cri1 = new Criteria(new Column("Resource", "RESOURCE_ID"), resoureid, QueryConstants.EQUAL);
            cr = cr == null ? cri1 : cr.and(cri1);
        }
        
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The PluginDetails row and the Resource row must both belong to the current customer.
        Criteria pluginCustomerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria ResourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria finalCriteria = cr.and(ResourceCustomerCriteria.and(pluginCustomerCriteria)).and(BMPCriteria.getManagedCriteria());
        selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(finalCriteria) : finalCriteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
