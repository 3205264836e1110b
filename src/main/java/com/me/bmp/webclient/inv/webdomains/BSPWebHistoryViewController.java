/*
 * Extends the SQL criteria variable of a web history view. When SCRITERIA is asked for and the
 * request carries a numeric resource_id, a ResourceToWebDomains.MANAGED_RESOURCE_ID condition is
 * appended to it. Any variable that comes back empty is replaced by "1=1", a condition that is
 * always true.
 */
package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.client.view.web.ViewContext;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;

public class BSPWebHistoryViewController extends BSPEmberSqlViewController {
    
    @Override
    public String getVariableValue(final ViewContext viewCtx, final String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            final String resource_id = viewCtx.getRequest().getParameter("resource_id");
            // only numeric ids are put into the SQL text
            if (resource_id != null && resource_id.matches("-?\\d+")) {
                // For example, "-5" or "42" is accepted, while "42a" is rejected and left out.
                scrit = scrit + " and ResourceToWebDomains.MANAGED_RESOURCE_ID = " + resource_id;
            }
        }
        // This applies to every variable name, not only SCRITERIA.
        if (scrit.isEmpty()) {
            scrit = "1=1";
        }
        return scrit;
    }
}
