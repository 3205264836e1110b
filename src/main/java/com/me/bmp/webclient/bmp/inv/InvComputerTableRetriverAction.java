/*
 * Builds SQL text for named placeholders in a SQL-backed view. getVariableValue starts from the
 * parent's value for the name. For six known names it replaces or extends that value using request
 * parameters, the current customer, MSP mode or the compliance profile lookup. Blank results
 * become "(1=1)", except the join fragment, which is returned as is. Any exception, including a
 * domain rejected by validateDomainParameter, is logged and yields a fixed marker string instead
 * of SQL.
 */
package com.me.bmp.webclient.bmp.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.bmp.server.compliance.RuleConstants;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class InvComputerTableRetriverAction extends BSPEmberSqlViewController {

    Logger logger = Logger.getLogger("BMPInventoryLogger");

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        try {
            // SCRITERIA appends to this parent value, YCRITERIA, BROWSERCRITERIA and the two
            // customer names overwrite it, and any other name returns it unchanged (or "(1=1)" if
            // blank).
            String scrit = super.getVariableValue(viewCtx, variableName);
            if (variableName.equals("YCRITERIA")) {
                String nonComplianceCategory = viewCtx.getRequest().getParameter("nonComplianceCategory");
                // The parent value is discarded, so rule type 200 is always required. Category
                // matching ignores case, and an unknown category adds nothing; e.g. "DLP" yields
                // "ComplianceRules.RULE_TYPE = 200 and subrulecountquery.mainrule=1 ".
                scrit = "ComplianceRules.RULE_TYPE = 200";
                if (nonComplianceCategory != null && !nonComplianceCategory.equalsIgnoreCase("all")) {
                    if (nonComplianceCategory.equalsIgnoreCase("dlp")) {
                        scrit += " and subrulecountquery.mainrule=1 ";
                    } else if (nonComplianceCategory.equalsIgnoreCase("threatprevention")) {
                        scrit += " and subrulecountquery.mainrule=2 ";
                    } else if (nonComplianceCategory.equalsIgnoreCase("vulnerable")) {
                        scrit += " and subrulecountquery.mainrule=3 ";
                    }
                }
            } else if (variableName.equals("SCRITERIA")) {
                String computerHealth = viewCtx.getRequest().getParameter("computerhealth");
                String computerScore = viewCtx.getRequest().getParameter("computerscore");
                String policy_id = viewCtx.getRequest().getParameter("policy_id");
                String domain = viewCtx.getRequest().getParameter("Domain");
                // The fragment is appended after a leading " and ", so the parent's SCRITERIA
                // value must already be a condition for the result to read as valid SQL.
                scrit += " and ";
                scrit += "squery.\"MANAGED_STATUS\" = 61 ";
                // Any value other than "all" or "compliant" (ignoring case) selects noncompliant
                // rows.
                if (computerHealth != null && !computerHealth.equalsIgnoreCase("all")) {
                    if (computerHealth.equalsIgnoreCase("compliant")) {
                        scrit += " and squery.status='compliant' ";
                    } else {
                        scrit += " and squery.status='noncompliant' ";
                    }
                }
                if (computerScore != null && !computerScore.equalsIgnoreCase("all")) {
                    // Score bands: highvul ≤ 25, vulnerable 25.01–50, lowrisk 50.01–95, and any
                    // other value > 95; e.g. "lowrisk" adds "squery.score between 50.01 and
                    // 95.00".
                    if (computerScore.equalsIgnoreCase("highvul")) {
                        scrit += " and squery.score <= 25.00 ";
                    } else if (computerScore.equalsIgnoreCase("vulnerable")) {
                        scrit += " and squery.score between 25.01 and 50.00 ";
                    } else if (computerScore.equalsIgnoreCase("lowrisk")) {
                        scrit += " and squery.score between 50.01 and 95.00 ";
                    } else {//secure
                        scrit += " and squery.score >95.00 ";
                    }
                }
                // Here "all" is matched case-sensitively. The domain is placed inside single
                // quotes, and this fragment starts with "and", relying on the trailing space of
                // the fragment before it.
                if (domain != null && !domain.equals("all")) {
                    scrit += "and squery.\"DOMAIN_NETBIOS_NAME\" = '" + validateDomainParameter(domain) + "' ";
                }
                // Restrict to a single compliance id; fall back to the default profile for these views
                if (policy_id != null && !policy_id.isEmpty()) {
                    // Long.valueOf throws on a non-numeric policy_id, which sends the whole call
                    // to the catch block and its marker string.
                    Long policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(Long.valueOf(policy_id));
                    scrit += "and squery.crid = " + policyId + " ";
                } else if (viewCtx.getUniqueId().equalsIgnoreCase("browser-compliance-computer-status")) {
                    Long policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
                    scrit += "and squery.crid = " + policyId + " ";
                } else if (viewCtx.getUniqueId().equalsIgnoreCase("ComputerInstalledDetails")) {
                    Long policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
                    scrit += "and squery.crid = " + policyId + " ";
                }
            } else if (variableName.equals("BROWSERCRITERIA")) {
                String brId = viewCtx.getRequest().getParameter("browser_id");

                if (brId != null && !brId.isEmpty()) {
                    // Mapping: 1 Chrome, 2 Firefox, 3 IE, 4 Edge, 5 Chromium Edge; other numbers
                    // leave -1, which has every bit set, so the mask test then keeps every rule
                    // type.
                    int browser_id = Integer.parseInt(brId);
                    int type = -1;
                    if (browser_id == 1) {
                        type = RuleConstants.SUB_RULE_CHROME;
                    } else if (browser_id == 3) {
                        type = RuleConstants.SUB_RULE_IE;
                    } else if (browser_id == 4) {
                        type = RuleConstants.SUB_RULE_EDGE;
                    } else if (browser_id == 5) {
                        type = RuleConstants.SUB_RULE_CHROMIUM_EDGE;
                    } else if (browser_id == 2) {
                        type = RuleConstants.SUB_RULE_FIREFOX;
                    }
                    scrit = "((ComplianceRules.RULE_TYPE & " + type + ") = ComplianceRules.RULE_TYPE)";
                }
            } else if (variableName.equals("CUSTOMERCRITERIA")) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria customerInfoCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                scrit = customerInfoCriteria.toString();
            } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria customerInfoCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                scrit = customerInfoCriteria.toString();
            } else if (variableName.equals("MSPJOIN")) {
                String mspJoin = "";
                // Returning here skips the "(1=1)" fallback, so non-MSP setups get an empty join
                // clause rather than a bare condition.
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    mspJoin = " INNER JOIN LoginUserCustomerMapping on LoginUserCustomerMapping.CUSTOMER_ID = CustomerInfo.CUSTOMER_ID ";
                }
                return mspJoin;
            }
            if (scrit == null || scrit.isEmpty()) {
                scrit = "(1=1)";
            }
            return scrit;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "PARAM NAME FAILED - ", ex);
            return "UNKNOWN QUERY RETURNED::";
        }
    }

    /**
     * Rejects domain values that could alter the SQL statement they are placed in.
     */
    @Deprecated
    private String validateDomainParameter(final String param) throws Exception {
        // Any backslash, semicolon or single quote, or "create table" in any case, rejects the
        // value; the thrown Exception is caught by getVariableValue.
        if (!param.contains("\\") && !param.contains(";") && !param.contains("'") && !param.toLowerCase().contains("create table")) {
            return param;
        }
        logger.log(Level.SEVERE, "PARAM NAME FAILED - " + param);
        throw new Exception("Invalid parameter");
    }
}
