package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;

import java.util.regex.Pattern;

/**
 * Appends an optional rule-id filter to SCRITERIA.
 */
@Deprecated
public class ComplianceReportViewController extends BSPEmberSqlViewController {

    @Override
    @Deprecated
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            // Accepts at most 500 ids of 1–19 digits each, with commas and no spaces, e.g.
            // "3,17,42". Any other value, an empty one too, adds no rule filter.
            String rule_ids = viewCtx.getRequest().getParameter("rule_ids");
            // only a comma-separated list of numeric ids is put into the query
            if (rule_ids != null && Pattern.matches("^([0-9]{1,19})(,[0-9]{1,19}){0,499}$", rule_ids)) {
                scrit += " and ComplianceRules.RULE_ID IN (" + rule_ids + ")";
            }
        }
        if (scrit.isEmpty()) {
            scrit = "1=1";
        }
        return scrit;
    }
}
