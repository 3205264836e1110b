/*
 * Restricts the compliance-rule table view to the current customer's managed computers, optionally
 * narrowed to one rule and one resource taken from the request. setCriteria builds the filter and
 * replaces whatever criteria the query held. It then passes the query to the superclass, so the
 * superclass sees the final filter.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.servlet.http.HttpServletRequest;

public class ComplianceComputerRuleReportViewController extends BSPEmberTableController
{
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        // A missing category_id becomes -1, which means no rule filter. A value that is not a
        // whole number makes Long.parseLong throw NumberFormatException. For example,
        // category_id=7 gives ComplianceRules.RULE_ID = 7.
        Long category_id = Long.parseLong((request.getParameter("category_id") == null) ? "-1": request.getParameter("category_id"));
        Criteria cr = null;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if(category_id != -1)
        {
            cr = new Criteria(new Column("ComplianceRules","RULE_ID"), category_id, QueryConstants.EQUAL);
        }

        // resource_id follows the same -1 convention. When both parameters are set, the two
        // filters are joined by AND, as in RULE_ID = 7 and MANAGED_RESOURCE_ID = 12.
        Long managed_resource_id = Long.parseLong((request.getParameter("resource_id") == null) ? "-1": request.getParameter("resource_id"));
        if(managed_resource_id != -1)
        {
            Criteria cr1 = new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"), managed_resource_id, QueryConstants.EQUAL);
            if(cr == null)
            {
                cr = cr1;
            }
            else
            {
                cr = cr.and(cr1);
            }
        }
        // The customer and managed-computer criteria are always applied. They stand alone when
        // neither request filter is set.
        selectQuery.setCriteria((cr == null ? customerIdCriteria : cr.and(customerIdCriteria)).and(BMPCriteria.getManagedCriteria()));
        super.setCriteria(selectQuery, viewCtx);
    }
}
