/*
 * Turns one inventory scan into stored compliance results for that computer. check reads the risky
 * permission names and walks every scanned browser, folding each browser's outcome per parent rule
 * through put, where one failure wins. updateComplianceData then reads the rules held by the
 * compliance ids of the computer's customer. It deletes the computer's old results and adds one
 * row per held rule that check produced a result for. Failures are logged, not thrown.
 */
package com.me.bmp.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compliance side of an inventory scan: the parent rules (bmp/data.sql) that the scanned browsers
 * show are checked and the computer's results (ResourceToComplianceRules, 1 compliant, 0 not) are
 * replaced under each compliance id of its customer that holds the rule. A rule the scan shows
 * nothing for (plugins up to date) keeps no result.
 */
public class ComplianceDataPopulator {

    /**
     * These must equal RULE_ID values in ComplianceToRules, or check's results match no rule and
     * nothing is stored.
     */
    private static final long NO_RISKY_EXTENSIONS = 4, PHISHING_FILTER = 5, PLUGINS_SIGNED = 6, PASSWORD_MANAGER_DISABLED = 8, AUTOFILL_DISABLED = 9;
    /** ExtensionPermissions ids of the risky permissions, as the compliance reports name them. */
    private static final Long[] RISKY_PERMISSIONS = {28L, 55L, 36L};

    private Logger logger = Logger.getLogger("ComplianceEngineLogger");

    public void updateComplianceData(JSONObject scanJson) {
        JSONObject inventory = scanJson.optJSONObject("BrowserInventory");
        // With no browser list nothing is read or deleted, so the computer's earlier results stay.
        if (inventory == null || inventory.optJSONArray("Browser") == null) {
            return;
        }
        try {
            Long resourceId = scanJson.getLong("RESOURCE_ID");
            // Everything is read before the delete, so a failing check or query leaves the stored
            // results as they were.
            Map<Long, Integer> results = check(inventory.getJSONArray("Browser"));
            Object customerId = DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "CUSTOMER_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceToRules"));
            sq.addJoin(new Join("ComplianceToRules", "ComplianceToProfileRel", new String[]{"COMPLIANCE_ID"}, new String[]{"COMPLIANCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ComplianceToProfileRel", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("ComplianceToRules", "COMPLIANCE_ID"));
            sq.addSelectColumn(Column.getColumn("ComplianceToRules", "RULE_ID"));
            // A rule held by two compliance ids of the customer yields two result rows with the
            // same status.
            sq.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            Iterator rules = DataAccess.get(sq).getRows("ComplianceToRules");
            DataAccess.delete("ResourceToComplianceRules", new Criteria(Column.getColumn("ResourceToComplianceRules", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dO = DataAccess.constructDataObject();
            while (rules.hasNext()) {
                Row rule = (Row) rules.next();
                // The map keys are Long, so RULE_ID goes through longValue. A RULE_ID of 5 looks
                // up PHISHING_FILTER whether the column yields an Integer or a Long.
                Integer status = results.get(((Number) rule.get("RULE_ID")).longValue());
                // A rule without a result gets no row, for example PHISHING_FILTER when no browser
                // reported SafeBrowsing.
                if (status != null) {
                    Row result = new Row("ResourceToComplianceRules");
                    result.set("MANAGED_RESOURCE_ID", resourceId);
                    result.set("COMPLIANCE_ID", rule.get("COMPLIANCE_ID"));
                    result.set("RULE_ID", rule.get("RULE_ID"));
                    result.set("STATUS", status);
                    dO.addRow(result);
                }
            }
            // This may add nothing, leaving the computer with no results after the delete.
            DataAccess.add(dO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Compliance of resource " + scanJson.opt("RESOURCE_ID") + " not updated", ex);
        }
    }

    /** Parent rule id to result over all browsers: non-compliant when any browser fails it. */
    private Map<Long, Integer> check(JSONArray browsers) throws Exception {
        // Risky permissions are looked up by id, and the extensions' permission names are matched
        // against the names read here.
        List<Object> risky = new ArrayList<Object>();
        Iterator permissions = DataAccess.get("ExtensionPermissions", new Criteria(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), RISKY_PERMISSIONS, QueryConstants.IN)).getRows("ExtensionPermissions");
        while (permissions.hasNext()) {
            risky.add(((Row) permissions.next()).get("PERMISSIONS"));
        }
        Map<Long, Integer> results = new HashMap<Long, Integer>();
        for (int i = 0; i < browsers.length(); i++) {
            JSONObject browser = browsers.getJSONObject(i);
            JSONArray extensions = browser.optJSONArray("Extensions");
            boolean noRisky = true;
            for (int e = 0; extensions != null && e < extensions.length(); e++) {
                JSONObject extension = extensions.getJSONObject(e);
                String installType = extension.optString("InstallType");
                JSONArray names = extension.optJSONArray("Permissions");
                for (int p = 0; names != null && p < names.length(); p++) {
                    // One risky permission makes the browser fail unless the extension's
                    // InstallType is exactly "admin" or "Whitelist". A browser with no extensions
                    // or permissions passes.
                    noRisky &= !risky.contains(names.get(p)) || installType.equals("admin") || installType.equals("Whitelist");
                }
            }
            // Each browser records this rule and PLUGINS_SIGNED, so both always have a result once
            // there is a browser.
            put(results, NO_RISKY_EXTENSIONS, noRisky);
            JSONArray plugins = browser.optJSONArray("Plugins");
            boolean signed = true;
            for (int p = 0; plugins != null && p < plugins.length(); p++) {
                // Only a Signature of "Unsigned" fails; a plugin without one counts as signed.
                signed &= !"Unsigned".equalsIgnoreCase(plugins.getJSONObject(p).optString("Signature"));
            }
            put(results, PLUGINS_SIGNED, signed);
            // privacy settings: 0 enabled, 1 disabled, 2 prompt
            JSONObject privacy = browser.has("Settings") ? browser.getJSONObject("Settings").optJSONObject("PrivacySettings") : null;
            if (privacy != null && privacy.has("SafeBrowsing")) {
                // Only enabled passes; disabled and prompt both fail.
                put(results, PHISHING_FILTER, privacy.getInt("SafeBrowsing") == 0);
            }
            if (privacy != null && privacy.has("PasswordManager")) {
                // For the password manager and autofill the opposite holds: only disabled (1)
                // passes, and enabled and prompt fail.
                put(results, PASSWORD_MANAGER_DISABLED, privacy.getInt("PasswordManager") == 1);
            }
            if (privacy != null && privacy.has("Autofill")) {
                put(results, AUTOFILL_DISABLED, privacy.getInt("Autofill") == 1);
            }
        }
        return results;
    }

    /**
     * A failure overwrites and a pass fills only an empty slot, so browser order does not matter.
     * Pass then fail and fail then pass both leave NON_COMPLIANT.
     */
    private static void put(Map<Long, Integer> results, long rule, boolean compliant) {
        if (!compliant) {
            results.put(rule, RuleConstants.NON_COMPLIANT);
        } else if (!results.containsKey(rule)) {
            results.put(rule, RuleConstants.COMPLIANT);
        }
    }
}
