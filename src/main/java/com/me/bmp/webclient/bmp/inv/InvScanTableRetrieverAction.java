/*
 * Filters the inventory scan-status table from request parameters. setCriteria starts from a
 * RESOURCE_ID > 0 condition and ANDs on optional scan status and domain matches. It adds
 * last-contact and last-successful-scan time windows computed by BSPDeviceFacade.getInBetweenTime,
 * then the managed-computer and current-customer criteria. The combined criterion replaces the
 * query's criteria before the parent's setCriteria runs.
 */
package com.me.bmp.webclient.bmp.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.server.device.BSPDeviceFacade;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InvScanTableRetrieverAction extends BSPEmberTableController {

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String domain = request.getParameter("Domain");
        String scanstatus = request.getParameter("scanstatus");
        String not_contacted_computers = request.getParameter("not_contacted_computers");
        String not_scanned_computers = request.getParameter("not_scanned_computers");

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // The always-true RESOURCE_ID > 0 base lets every optional filter be chained with and()
        // without null checks.
        Criteria commonCri = new Criteria(new com.adventnet.ds.query.Column("Resource", "RESOURCE_ID"), 0, QueryConstants.GREATER_THAN);
        // Scan status is matched exactly against REMARKS; only the exact string "all" disables it.
        if (scanstatus != null && !scanstatus.equals("all")) {
            commonCri = commonCri.and(new Criteria(new Column("BSPInvClientScanStatus", "REMARKS"), scanstatus, QueryConstants.EQUAL));
        }

        if (domain != null && !domain.equals("all")) {
            commonCri = commonCri.and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false));
        }

        if (not_contacted_computers != null && !not_contacted_computers.equals("all")) {
            JSONObject temp = new JSONObject();
            Criteria contactCriteria = null;
            try {
                temp = new BSPDeviceFacade().getInBetweenTime(not_contacted_computers);
                // A non-zero "second" selects a two-value form, [toDate, fromDate], used with the
                // comparator from the JSON; otherwise toDate alone is compared.
                if (temp.getInt("second") != 0) {
                    contactCriteria = new Criteria(new com.adventnet.ds.query.Column("ManagedResourceBsp", "LAST_ACCESS_TIME"), new Long[] {(Long) temp.getJSONObject("interval").get("toDate"), (Long) temp.getJSONObject("interval").get("fromDate")}, temp.getInt("comparator"));
                } else {
                    contactCriteria = new Criteria(new com.adventnet.ds.query.Column("ManagedResourceBsp", "LAST_ACCESS_TIME"), temp.getJSONObject("interval").get("toDate"), temp.getInt("comparator"));
                }
                commonCri = commonCri.and(contactCriteria);
            } catch (JSONException ex) {
                Logger.getLogger("BMPInventoryLogger").log(Level.INFO, "Exception in adding contact time criteria", ex);
            }
        }

        if (not_scanned_computers != null && !not_scanned_computers.equals("all")) {
            JSONObject temp = new JSONObject();
            Criteria scanCriteria = null;
            try {
                temp = new BSPDeviceFacade().getInBetweenTime(not_scanned_computers);
                // Rows whose LAST_SUCCESSFUL_SCAN is -1 are excluded before the time window is
                // applied.
                scanCriteria = new Criteria(new Column("BSPInvClientScanStatus", "LAST_SUCCESSFUL_SCAN"), -1L, QueryConstants.NOT_EQUAL);
                if (temp.getInt("second") != 0) {
                    scanCriteria = scanCriteria.and(new Criteria(new Column("BSPInvClientScanStatus", "LAST_SUCCESSFUL_SCAN"), new Long[] {(Long) temp.getJSONObject("interval").get("toDate"), (Long) temp.getJSONObject("interval").get("fromDate")}, temp.getInt("comparator")));
                } else {
                    scanCriteria = scanCriteria.and(new Criteria(new Column("BSPInvClientScanStatus", "LAST_SUCCESSFUL_SCAN"), temp.getJSONObject("interval").get("toDate"), temp.getInt("comparator")));
                }
                commonCri = commonCri.and(scanCriteria);
            } catch (JSONException ex) {
                Logger.getLogger("BMPInventoryLogger").log(Level.INFO, "Exception in adding scan time criteria", ex);
            }
        }

        commonCri = commonCri.and(BMPCriteria.getManagedCriteria());
        commonCri = commonCri.and(BMPCriteria.getManagedCriteria());

        commonCri = commonCri.and(customerIdCriteria);
        // setCriteria replaces any criteria already on the query, and the parent's setCriteria
        // runs after that.
        selectQuery.setCriteria(commonCri);
        super.setCriteria(selectQuery, viewCtx);
    }
}
