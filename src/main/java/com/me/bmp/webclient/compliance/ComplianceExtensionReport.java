/*
 * Supplies SQL fragments for the browser-extension summary report by variable name. SCRITERIA
 * extends the superclass value with the permission, managed and install-type filters.
 * CUSTOMERCRITERIA, RESOURCE_CUSTOMER_CRITERIA and EXTENSION_TO_CUST_CRITERIA each return an
 * equality on the current customer id against a different table and ignore the superclass value.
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
public class ComplianceExtensionReport extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            // " and " is added only when the superclass gave a non-empty value. An empty start
            // therefore yields just the fixed filters, with no leading and.
            if (!scrit.isEmpty()) {
                scrit = scrit + " and ";
            }
            scrit = scrit + "InstalledExtensionPermissionsInResource.EXTN_PERMISSIONS in ('28','55','36') and" + BMPCriteria.getManagedCriteria().toString() + "and ((InstalledExtensionDetailsInResource.EXTN_INSTALL_TYPE != 'admin') and (InstalledExtensionDetailsInResource.EXTN_INSTALL_TYPE != 'Whitelist'))";
        } else if(variableName.equals("CUSTOMERCRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerInfoCriteria.toString();
        } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerCriteria.toString();
        } else if (variableName.equals("EXTENSION_TO_CUST_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerCriteria = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            return customerCriteria.toString();
        }
        // Other variables are returned exactly as the superclass gave them. Unlike the sibling
        // controllers, an empty value is not replaced by 1=1.
        return scrit;
    }
}
