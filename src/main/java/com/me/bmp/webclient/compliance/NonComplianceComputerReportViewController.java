/*
 * Supplies SQL fragments for the non-compliant computer report. SCRITERIA appends optional rule
 * and managed-resource filters to the superclass value. The two customer variables are replaced by
 * equalities on the current customer id. Anything left empty becomes (1=1).
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

@Deprecated
public class NonComplianceComputerReportViewController extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            String category_id = viewCtx.getRequest().getParameter("category_id");
            // Both ids are parsed as longs, so a non-numeric value throws NumberFormatException.
            // For example, starting from "X", category_id=3 and resource_id=9 give "X and
            // ComplianceRules.RULE_ID = 3 and ManagedResourceBsp.MANAGED_RESOURCE_ID = 9".
            if (category_id != null && !category_id.isEmpty()) {
                scrit += " and ComplianceRules.RULE_ID = " + Long.parseLong(category_id);
            }

            String res_id = viewCtx.getRequest().getParameter("resource_id");
            if (res_id != null && !res_id.isEmpty()) {
                String s = "ManagedResourceBsp.MANAGED_RESOURCE_ID = " + Long.parseLong(res_id);
                // Only the resource filter checks for an empty string, so it can stand alone
                // without a leading and.
                if (scrit.isEmpty()) {
                    scrit += s;
                } else {
                    scrit += " and " + s;
                }
            }

        } else if (variableName.equals("CUSTOMERCRITERIA")) {

            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            scrit = customerInfoCriteria.toString();
        } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            scrit = resourceCustomerCriteria.toString();
        }

        if (scrit.isEmpty()) {
            scrit = "(1=1)";
        }
        return scrit;
    }

}
