/*
 * Filters the browser-extension inventory table from request parameters. A base criterion keeps
 * rows with a positive MANAGED_RESOURCE_ID that match the current customer on both CustomerInfo
 * and ExtensionDetails. Each of resource_id, browser_type, individual_extensions_type and
 * extension_id, when present, narrows it further. For the BSPInstalledextensions view it also
 * joins the managed-computer tables and adds the managed criteria. The result is AND-ed onto any
 * existing criteria before the base class runs.
 */
package com.me.bmp.viewcontroller.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;

import javax.servlet.http.HttpServletRequest;

public class InventoryExtentionRetrieverAction extends BSPEmberTableController
{
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        final String resId = request.getParameter("resource_id");
        final String extensionType = request.getParameter("individual_extensions_type");
        final String extension_id = request.getParameter("extension_id");
        final String browser_type = request.getParameter("browser_type");
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        final Criteria extensionDetailsCustomerCriteria = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria commonCri = new Criteria(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"), Integer.valueOf(0), QueryConstants.GREATER_THAN).and(customerIdCriteria).and(extensionDetailsCustomerCriteria);
        if (resId != null) {
            // resource_id is compared as the raw request string, without numeric parsing.
            final Criteria cri = new Criteria(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resId, QueryConstants.EQUAL);
            commonCri = commonCri.and(cri);
        }
        // An absent browser_type or the value "all" in any case skips the filter. Otherwise the
        // value is split on commas into an IN list, so "1,2" matches BROWSER_TYPE values "1" and
        // "2".
        if (browser_type != null && !browser_type.equalsIgnoreCase("all")) {
            final String[] filterary = browser_type.split(",");
            final Criteria cri = new Criteria(new Column("ExtensionGroups", "BROWSER_TYPE"), filterary, QueryConstants.IN);
            commonCri = commonCri.and(cri);
        }
        // The extension type is matched exactly unless it is absent or "all", compared ignoring
        // case.
        if (extensionType != null && !extensionType.equalsIgnoreCase("all")) {
            final Criteria cri = new Criteria(new Column("ExtensionGroups", "EXTENSION_TYPE"), extensionType, QueryConstants.EQUAL);
            commonCri = commonCri.and(cri);
        }
        if (extension_id != null) {
            final Criteria cri = new Criteria(new Column("ExtensionDetails", "EXTENSION_ID"), extension_id, QueryConstants.EQUAL);
            commonCri = commonCri.and(cri);
        }
        // The inner joins to ManagedComputer and ManagedResourceBsp keep only resources present in
        // both tables. They also make those tables available to BMPCriteria.getManagedCriteria()
        // for this view.
        if (viewCtx.getUniqueId().equals("BSPInstalledextensions")) {
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN));
            commonCri = commonCri.and(BMPCriteria.getManagedCriteria());
        }
        selectQuery.setCriteria((selectQuery.getCriteria() != null) ? selectQuery.getCriteria().and(commonCri) : commonCri);
        // The combined criteria are set before the base class runs, so the base class sees them.
        super.setCriteria(selectQuery, viewCtx);
    }
}
