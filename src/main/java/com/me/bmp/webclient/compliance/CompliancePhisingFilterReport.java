/*
 * Supplies SQL fragments for the phishing-filter compliance report by variable name. SCRITERIA
 * combines the superclass value with a rule id, the managed criteria and optional type and status
 * filters on the subquery's nccount. CUSTOMERCRITERIA and RESOURCE_CUSTOMER_CRITERIA become
 * customer filters, and MSPJOIN returns a join clause. CUSTOMERCRITERIA and MSPJOIN are gated by
 * the same isMSP check, so the user-id criteria and the join naming LoginUserCustomerMapping are
 * produced together.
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
public class CompliancePhisingFilterReport extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String rule_id = request.getParameter("rule_id");
        String type = request.getParameter("type");
        String status = viewCtx.getRequest().getParameter("status");
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            // With no rule_id, or an empty one, the report falls back to rule 5. A non-numeric
            // rule_id makes Long.parseLong throw NumberFormatException.
            if (rule_id == null || rule_id.isEmpty()) {
                rule_id = "5";
            }
            scrit = scrit + " and ";
            // Any non-empty type, whatever its value, restricts rows to those with a positive
            // nccount.
            if (type != null && !type.isEmpty()) {
                scrit = scrit + "subquery.nccount>0 and";
            }
            scrit = scrit + BMPCriteria.getManagedCriteria().toString() + "and subquery.rule_id =" + Long.parseLong(rule_id);
            // status is compared ignoring case. "compliant" adds nccount=0 and "noncompliant" adds
            // nccount>0, while "all" or an absent status adds nothing.
            if (status != null && !status.equalsIgnoreCase("all")) {
                if (!scrit.isEmpty()) {
                    scrit = scrit + " and ";
                }

                if (status.equalsIgnoreCase("compliant")) {
                    scrit = scrit + "subquery.nccount=0";
                }
                if (status.equalsIgnoreCase("noncompliant")) {
                    scrit = scrit + "subquery.nccount>0";
                }
            }
        } 
        else if (variableName.equals("CUSTOMERCRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            try {
                // If the MSP user lookup or the criteria building throws, the error is logged and
                // the superclass value is kept.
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
        else if (variableName.equals("MSPJOIN")) {
            // Outside MSP setups the join is an empty string. It is returned directly, so the 1=1
            // fallback below never replaces it.
            String mspJoin = "";
            if(CustomerInfoUtil.getInstance().isMSP()) {
                mspJoin = " INNER JOIN LoginUserCustomerMapping on LoginUserCustomerMapping.CUSTOMER_ID = CustomerInfo.CUSTOMER_ID ";
            }
            return mspJoin;
        }
        else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            scrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).toString();
        }
        if (scrit.isEmpty()) {
            scrit = "1=1";
        }
        return scrit;
    }
}
