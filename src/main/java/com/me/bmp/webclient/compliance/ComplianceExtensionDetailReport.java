/*
 * Supplies SQL fragments for the browser-extension detail report's query variables, chosen by
 * variable name. The superclass value is read first and then either extended or replaced.
 * SCRITERIA gets resource, browser-type, permission, managed and install-type filters appended.
 * RESOURCE_CUSTOMER_CRITERIA, EXTENSIONDETAILS_CUSTOMER_CRITERIA and CUSTOMERCRITERIA are replaced
 * by criteria on the current customer. Any result that ends up empty becomes 1=1, so the
 * placeholder still holds a true condition.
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
public class ComplianceExtensionDetailReport extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        String resoureid = request.getParameter("resource_id");
        String browser_type = request.getParameter("browser_type");
        String scrit = super.getVariableValue(viewCtx, variableName);

        // " and " is appended before any filter, so the filters follow the superclass's SCRITERIA
        // value. An absent resource_id, or "all", skips the resource filter. Otherwise the id is
        // parsed as a long, so a non-numeric id throws NumberFormatException; for example,
        // resource_id=42 appends Resource.RESOURCE_ID ='42' and.
        if (variableName.equals("SCRITERIA")) {
            scrit = scrit + " and ";
            if (resoureid != null && !resoureid.equals("all")) {
                scrit = scrit + "Resource.RESOURCE_ID ='" + Long.parseLong(resoureid) + "' and ";
            }
            // browser_type is parsed as an int. Empty, absent or "all" in any case skips this
            // filter.
            if (browser_type != null && !browser_type.isEmpty() && !browser_type.equalsIgnoreCase("all")) {
                scrit = scrit + "ExtensionGroups.BROWSER_TYPE ='" + Integer.parseInt(browser_type) + "' and ";
            }
            scrit = scrit + "InstalledExtensionPermissionsInResource.EXTN_PERMISSIONS in ('28','55', '36') and" + BMPCriteria.getManagedCriteria().toString() + "and ((InstalledExtensionDetailsInResource.EXTN_INSTALL_TYPE != 'admin') and (InstalledExtensionDetailsInResource.EXTN_INSTALL_TYPE != 'Whitelist'))";
        } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            scrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).toString();
        } else if (variableName.equals("EXTENSIONDETAILS_CUSTOMER_CRITERIA")) {
            scrit = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).toString();
        }
        if(variableName.equals("CUSTOMERCRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // In MSP setups the customer filter also requires the LoginUserCustomerMapping row of
            // the logged-in user. If building it throws, the error is logged and the superclass
            // value is kept.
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
