/*
 * Restricts a managed-device table view to rows that pass BMPCriteria.getManagedCriteria() and
 * belong to the current customer. The view BSPSoMManagedComputers is the exception and gets
 * neither filter. The base class criteria are applied afterwards in every case.
 */
package com.me.bmp.viewcontroller.device;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

public class ManagedStatusSelectqueryCriteria extends BSPEmberTableController
{
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        viewCtx.getRequest();
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria cri = BMPCriteria.getManagedCriteria();
        final String viewName = viewCtx.getUniqueId();
        if (!viewName.equalsIgnoreCase("BSPSoMManagedComputers")) {
            cri = cri.and(customerIdCriteria);
            // This replaces any criteria already on the query rather than AND-ing with them.
            selectQuery.setCriteria(cri);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
