/*
 * Turns compliance API request JSON into calls on ComplianceProfileHandler and
 * ComplianceDataRetriever. The read methods take IDs from msg_header.resource_identifier under the
 * key "complianc_id" and convert a profile ID to a compliance ID with getComplianceIdForProfileID.
 * They then call getRuleIDSForComplianceID on the request before asking the retriever for data.
 * Several methods add keys to the caller's JSON object. Read failures are mostly logged and give
 * an empty or null result, while the add and modify methods let exceptions reach the caller.
 */
package com.me.bmp.server.compliance;

import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceFacade {

    Logger complianceLogger = Logger.getLogger("ComplianceEngineLogger");

    /**
     * Returns the group-category rule details for one compliance profile and the request's
     * device_ids, or an empty object if anything fails.
     */
    public JSONObject getNetworkDetails(JSONObject json) {
        JSONObject networkDetailsJSON = new JSONObject();
        try {
            // Java evaluates the default argument first, so getDefaultComplianceProfile runs even
            // when complianc_id is present. An explicit 0 stays 0 here, unlike in
            // getComplianceDetails.
            Long complianceID = json.getJSONObject("msg_header").getJSONObject("resource_identifier")
                .optLong("complianc_id", new ComplianceProfileHandler().getDefaultComplianceProfile());

            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);

            JSONArray complianceIDs = new JSONArray();
            complianceIDs.put(complianceID);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("compliance_ids", complianceIDs);
            requestJSON.put("category_type", RuleConstants.RULE_CATEGORY_GROUP);
            requestJSON.put("device_ids", json.getJSONArray("device_ids"));
            requestJSON.put("compliance_id", complianceID);
            new ComplianceProfileHandler().getRuleIDSForComplianceID(requestJSON);
            networkDetailsJSON = new ComplianceDataRetriever().getCategoryRulesDetails(requestJSON);

            // These are request keys echoed back in the result; removing them leaves only the rule
            // details.
            networkDetailsJSON.remove("compliance_ids");
            networkDetailsJSON.remove("device_ids");
            networkDetailsJSON.remove("category_type");

        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch(Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }

        return networkDetailsJSON;
    }

    /**
     * A missing complianc_id gives 0, which goes to the profile lookup as is. Only JSONException
     * is caught, returning null; other exceptions reach the caller.
     */
    public JSONArray getAllRulesForCompliance(JSONObject json) throws Exception {
        JSONArray rules = null;

        try {

            Long complianceID = json.getJSONObject("msg_header").getJSONObject("resource_identifier")
                .optLong("complianc_id");

            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);
            // This writes compliance_id into the caller's own request object, which the handler
            // and retriever then read.
            json.put("compliance_id", complianceID);

            new ComplianceProfileHandler().getRuleIDSForComplianceID(json);
            rules = new ComplianceDataRetriever().getAllRulesDetails(json);

        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        }

        return rules;
    }

    /**
     * Returns compliance details for one device, or for the msg_body DEVICE_IDS list, filtered to
     * the given browser's sub-rules. It returns null on any failure and adds device_ids,
     * compliance_ids and sub_rules to the caller's JSON.
     */
    public JSONArray getComplianceDetails(JSONObject json) {
        JSONArray complianceDetails = null;
        try {
            Long deviceID = json.getJSONObject("msg_header").getJSONObject("resource_identifier").optLong("device_id");
            Long complianceID = json.getJSONObject("msg_header").getJSONObject("resource_identifier")
                .optLong("complianc_id");
            Long browserId = json.getJSONObject("msg_header").getJSONObject("resource_identifier").optLong("browser_id");

            JSONObject browserJSON = new JSONObject();
            browserJSON.put("rule_type", browserId);
            // browser_id values do not equal the flag values: 1 maps to Chrome (1), 2 to Firefox
            // (8), 3 to IE (2), 4 to Edge (4) and 5 to Chromium Edge (16). Any other ID keeps -1,
            // and the sub-rule lookup is skipped.
            int type = -1;
            if (browserId == 1) {
                type = RuleConstants.SUB_RULE_CHROME;
            } else if (browserId == 3) {
                type = RuleConstants.SUB_RULE_IE;
            } else if (browserId == 4) {
                type = RuleConstants.SUB_RULE_EDGE;
            } else if (browserId == 2) {
                type = RuleConstants.SUB_RULE_FIREFOX;
            } else if (browserId == 5) {
                type = RuleConstants.SUB_RULE_CHROMIUM_EDGE;
            }
            browserJSON.put("rule_type", type);
            if(type != -1) {
                new ComplianceDataRetriever().getApplicableRuleIdsForRuleTypes(browserJSON);
            }

            JSONArray list = new JSONArray();
            // optLong returns 0 for a missing device_id, so a missing ID, like an explicit 0,
            // selects the DEVICE_IDS list from msg_body.
            if (deviceID != null && deviceID == 0) {
                list = json.getJSONObject("msg_body").getJSONArray("DEVICE_IDS");
            } else {
                list.put(deviceID);
            }

            JSONArray complianceArray = new JSONArray();
            // A missing or 0 complianc_id falls back to the default profile.
            if (complianceID != null && complianceID == 0) {
                complianceArray.put(new ComplianceProfileHandler().getDefaultComplianceProfile());
            } else {
                complianceArray.put(complianceID);
            }

            json.put("device_ids", list);
            JSONArray complianceIDArray = new JSONArray();
            for(int i=0; i<complianceArray.length(); i++) {
                complianceIDArray.put(new ComplianceProfileHandler()
                                          .getComplianceIdForProfileID((Long) complianceArray.get(i)));
            }
            json.put("compliance_ids", complianceIDArray);
            // When no sub-rule lookup ran, or it gave no sub_rule_ids, optJSONArray returns null,
            // and org.json's put with null removes sub_rules.
            json.put("sub_rules", browserJSON.optJSONArray("sub_rule_ids"));
            complianceDetails = new ComplianceDataRetriever().getCompllianceDetailsForDevice(json);

        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch(Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }

        return complianceDetails;
    }

    /**
     * Passes msg_body to the handler and returns that same object. Exceptions reach the caller.
     */
    public JSONObject addComplianceProfile(JSONObject json) throws JSONException, Exception {

        JSONObject msgBody = json.getJSONObject("msg_body");

        new ComplianceProfileHandler().createComplianceProfile(msgBody);

        return msgBody;
    }

    public JSONObject modifyComplianceProfile(JSONObject json) throws JSONException, Exception {
        // A missing complianc_id gives 0. It reuses the create path with profile_id set.
        Long profileID = json.getJSONObject("msg_header").getJSONObject("resource_identifier").optLong("complianc_id");

        JSONObject msgBody = json.getJSONObject("msg_body");
        // The caller's msg_body is changed in place, and the same object is returned.
        msgBody.put("profile_id", profileID);

        new ComplianceProfileHandler().createComplianceProfile(msgBody);
        return msgBody;
    }
}
