/*
 * Supplies SQL fragments for the plugin summary report by variable name. SCRITERIA extends the
 * superclass value with the unsigned-signature filter and the managed filter. CUSTOMERCRITERIA,
 * RESOURCE_CUSTOMER_CRITERIA and PLUGIN_TO_CUST_CRITERIA each return an equality on the current
 * customer id against CustomerInfo, Resource or PluginDetails.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

@Deprecated
public class CompliancePluginReport extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            // The check uses trim, so a whitespace-only superclass value counts as empty and gets
            // no " and " separator. The whitespace itself stays in front.
            if (!scrit.trim().isEmpty()) {
                scrit += " and ";
            }
            scrit += "ResourceToPluginRel.signature = 'Unsigned' and" + BMPCriteria.getManagedCriteria().toString();
        } else if(variableName.equals("CUSTOMERCRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerInfoCriteria.toString();
        } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerCriteria.toString();
        } else if (variableName.equals("PLUGIN_TO_CUST_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerCriteria.toString();
        }
        // Other variables that come back empty are replaced by the parenthesised (1=1).
        if (scrit.isEmpty()) {
            scrit = "(1=1)";
        }
        return scrit;
    }
}
