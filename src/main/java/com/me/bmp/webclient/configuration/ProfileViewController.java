/*
 * Produces the text of named SQL fragments for profile, extension, add-on and compliance list
 * views. It takes the superclass's value for a variable and then appends to it or replaces it with
 * criteria rendered through Criteria.toString. Clauses are joined with " and ", which is inserted
 * only when text is already present, so no fragment starts with a connector. MSPJOIN and
 * CUSTOMERCRITERIA are paired: the join to LoginUserCustomerMapping and the user criterion on that
 * table are both added only when CustomerInfoUtil reports MSP mode. Any other fragment that ends
 * up empty becomes "(1=1)".
 */
package com.me.bmp.webclient.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfileViewController extends BSPEmberSqlViewController {

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        // Each branch below starts from this superclass value; names not handled here pass it
        // through apart from the empty-to-"(1=1)" substitution at the end.
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("MANAGEDCRITERIA")) {
            // A null value from the superclass counts as no prior text, so the managed criteria
            // become the whole fragment.
            if (scrit == null) {
                scrit = BMPCriteria.getManagedCriteria().toString();
            } else {
                if (!scrit.isEmpty()) {
                    scrit = scrit + " and ";
                }
                scrit = scrit + BMPCriteria.getManagedCriteria().toString();
            }
        } else if (variableName.equals("SCRITERIA")) {
            String profileStatus = viewCtx.getRequest().getParameter("profile_status");
            String viewName = viewCtx.getModel().getViewName();
            String profiletype = viewCtx.getRequest().getParameter("browser_type");
            String trashView = viewCtx.getRequest().getParameter("trash");
            // Only a trash parameter equal to "true" in any case selects moved-to-trash profiles;
            // a missing or other value selects those not in trash, whichever list view was
            // requested.
            boolean trash = false;
            if (trashView != null && trashView.equalsIgnoreCase("true")) {
                trash = true;
            }
            if (viewName.equalsIgnoreCase("BSPProfileListView")
                    || viewName.equalsIgnoreCase("BSPProfileTrashListView")) {
                String profileReportType = viewCtx.getRequest().getParameter("PROFILE_REPORT_TYPE");
                if (!scrit.isEmpty()) {
                    scrit = scrit + " and ";
                }
                scrit = scrit + new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), trash, QueryConstants.EQUAL).toString();
                // A missing PROFILE_REPORT_TYPE or "generalprofile" goes to the else branch and
                // lists the BROWSER_CUSTOMIZATION types. A recognised type adds one PROFILE_TYPE
                // equality, and an unrecognised one adds no type clause. For example, an empty
                // superclass value with trash=true, PROFILE_REPORT_TYPE=browserrouter and
                // profile_status=all yields the trash clause and PROFILE_TYPE = 64011 joined by "
                // and ", with no status clause.
                if (profileReportType != null && !(profileReportType).equalsIgnoreCase("generalprofile")) {
                    if ((profileReportType).equalsIgnoreCase("browserrouter")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64011, QueryConstants.EQUAL).toString();
                    } else if ((profileReportType).equalsIgnoreCase("javarulesmanager")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64012, QueryConstants.EQUAL).toString();
                    } else if (profileReportType.equalsIgnoreCase("webisolation")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64050, QueryConstants.EQUAL).toString();
                    } 
                    else if (profileReportType.equalsIgnoreCase("threatprevention")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64200, QueryConstants.EQUAL).toString();
                    } 
                    else if (profileReportType.equalsIgnoreCase("dataleakagepolicy")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64201, QueryConstants.EQUAL).toString();
                    } 
                    else if (profileReportType.equalsIgnoreCase("weblockdown")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64210, QueryConstants.EQUAL).toString();
                    } 
                    else if (profileReportType.equalsIgnoreCase("downloadmanager")) {
                        if (!scrit.isEmpty()) {
                            scrit = scrit + " and ";
                        }
                        scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64005, QueryConstants.EQUAL).toString();
                    }

                } else {
                    if (!scrit.isEmpty()) {
                        scrit = scrit + " and ";
                    }
                    scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BROWSER_CUSTOMIZATION, QueryConstants.IN).toString();
                }
                // An absent profile_status or "all" leaves ProfileStatusDefinition.STATUS_DEF
                // unfiltered.
                if (profileStatus != null && !profileStatus.equalsIgnoreCase("all")) {
                    if (!scrit.isEmpty()) {
                        scrit = scrit + " and ";
                    }
                    scrit = scrit + new Criteria(Column.getColumn("ProfileStatusDefinition", "STATUS_DEF"), profileStatus, QueryConstants.EQUAL).toString();
                }
            } else if (viewName.equalsIgnoreCase("BSPExtensionlist")
                    || viewName.equalsIgnoreCase("BSPTrashExtensionlist")) {
                if(!scrit.isEmpty()){
                    scrit=scrit+" and ";
                }
                scrit = scrit + new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), trash, QueryConstants.EQUAL).toString();
                // The connector can be added before the type choice because both paths of the
                // following if append a PROFILE_TYPE clause, so the text never ends in a dangling
                // " and ".
                if(!scrit.isEmpty()){
                    scrit=scrit+" and ";
                }
                // A specific browser_type is compared as given; "all" or no value widens the
                // filter to the BSP_EXTENSION_TYPES set.
                if (profiletype != null && !profiletype.equalsIgnoreCase("all")) {
                    scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profiletype, QueryConstants.EQUAL).toString();
                } else {
                    scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_EXTENSION_TYPES, QueryConstants.IN).toString();
                }
                if(!scrit.isEmpty()){
                    scrit=scrit+" and ";
                }
                // Extension lists always require a collection status of 110, whatever the trash
                // and type parameters are.
                scrit = scrit + new Criteria(Column.getColumn("CollectionStatus", "PROFILE_COLLECTION_STATUS"),110,QueryConstants.EQUAL).toString();
            }
            else if(viewName.equalsIgnoreCase("BSPAddonlist") || viewName.equalsIgnoreCase("BSPTrashAddonlist")){
                if (!scrit.isEmpty()){
                    scrit = scrit + " and ";
                }
                scrit = scrit + new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"),trash,QueryConstants.EQUAL).toString();
                
                if (!scrit.isEmpty()){
                    scrit = scrit + " and ";
                }
                scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64025, QueryConstants.EQUAL).toString();
                
                if (profileStatus!=null && !profileStatus.equalsIgnoreCase("all")){
                    if (!scrit.isEmpty()){
                        scrit=scrit+" and ";
                    }
                    scrit = scrit + new Criteria(Column.getColumn("ProfileStatusDefinition", "STATUS_DEF"), profileStatus, QueryConstants.EQUAL).toString();
                }
            }
            else if (viewName.equalsIgnoreCase("BSPCompliancelist")) {
                // Compliance lists filter only on trash state and the three listed profile types;
                // profile_status is not applied.
                scrit = scrit + (scrit.isEmpty() ? "" : " and ") + new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), trash, QueryConstants.EQUAL).toString();
				if(!scrit.isEmpty()){
                    scrit=scrit+" and ";
                }
				scrit = scrit + new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), new Integer[]{64500, 64501, 64502}, QueryConstants.IN).toString();
            }
        }
        else if (variableName.equals("MSPJOIN")) {
            String mspJoin = "";
            if (CustomerInfoUtil.getInstance().isMSP()) {
                mspJoin = " INNER JOIN LoginUserCustomerMapping ON LoginUserCustomerMapping.CUSTOMER_ID=CustomerInfo.CUSTOMER_ID ";
            }
            // Returned early so that a non-MSP installation gets an empty join instead of the
            // "(1=1)" the final substitution would produce.
            return mspJoin;
        } else if (variableName.equals("CUSTOMERCRITERIA")) {
            try {
                // The superclass value is discarded here. The fragment is rebuilt from the current
                // customer and, under MSP, is also restricted to the logged-in user's rows in
                // LoginUserCustomerMapping, which MSPJOIN joins under the same isMSP check.
                Criteria customerInfoCriteria;
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    Criteria userIdCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL);
                    customerInfoCriteria = customerInfoCriteria.and(userIdCriteria);
                }
                scrit = customerInfoCriteria.toString();
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, " ** MSP Customer Join/ Criteria Issue ** ", ex);
            }
        } else if (variableName.equals("PROFILETOCUSTOMER_CRITERIA")) {
            // This variable and RESOURCE_CUSTOMER_CRITERIA likewise replace the superclass value,
            // each restricting its own table's CUSTOMER_ID to the current customer.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            scrit = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).toString();
        } else if (variableName.equals("RESOURCE_CUSTOMER_CRITERIA")) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            scrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).toString();
        }
        // An empty result, whether from the superclass or from a branch that added nothing,
        // becomes the always-true "(1=1)", so a template that places the variable in a condition
        // still forms valid SQL.
        if (scrit.isEmpty()) {
            scrit = "(1=1)";
        }
        return scrit;
    }
}
