/*
 * Supplies SQL fragments for the per-computer out-of-date plugin report. SCRITERIA extends the
 * superclass value with an optional resource filter, a status filter on ResourceToComponents and
 * the managed criteria. CUSTOMERCRITERIA becomes a customer filter, extended in MSP setups by the
 * logged-in user's id. Other variables pass through unchanged, and an empty result becomes 1=1.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@Deprecated
public class OutOfDatePluginDetailReportViewController extends BSPEmberSqlViewController {

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String resoureid = request.getParameter("resource_id");
        String scrit = super.getVariableValue(viewCtx, variableName);

        if (variableName.equals("SCRITERIA")) {
            scrit = scrit + " and ";
            // An absent resource_id, or "all", means every computer. Otherwise the id is parsed as
            // a long: 42 appends Resource.RESOURCE_ID ='42' and, while a non-numeric value throws
            // NumberFormatException.
            if (resoureid != null && !resoureid.equals("all")) {
                scrit = scrit + "Resource.RESOURCE_ID ='" + Long.parseLong(resoureid) + "' and ";
            }
            // The IS NULL alternative is needed because an SQL IN list never matches NULL.
            // Components without a STATUS would otherwise drop out.
            scrit = scrit + "(ResourceToComponents.STATUS in ('102','103') or ResourceToComponents.STATUS is NULL) and" + BMPCriteria.getManagedCriteria().toString();
        }
        if(variableName.equals("CUSTOMERCRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // If the user lookup or the criteria building throws, the error is logged and the
            // superclass value is returned instead.
            try {
                Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                if(isMSP) {
                    Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    Criteria userIdCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL);
                    customerInfoCriteria = customerInfoCriteria.and(userIdCriteria);
                }
                scrit = customerInfoCriteria.toString();
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, " *** Exception for MSP User Join/ Criteria *** ", ex);
            }
        }
        if (scrit.isEmpty()) {
            scrit = "1=1";
        }
        return scrit;
    }
}
