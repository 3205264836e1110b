package com.me.bmp.server.compliance.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.compliance.RuleConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.http.HttpException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The compliance profiles: Profile rows of the compliance types, tied to their customer by
 * ProfileToCustomerRel; ComplianceToProfileRel gives each its compliance id, the id the results
 * (ResourceToComplianceRules) carry, and ComplianceToRules the parent rules each checks; a profile
 * without a compliance id (a built-in one) checks every parent rule.
 */
public class ComplianceProfileHandler {

    private static final int DEFAULT_COMPLIANCE_PROFILE = 64500;
    private static final int STIG_COMPLIANCE_PROFILE = 64501;
    private static final int CIS_COMPLIANCE_PROFILE = 64502;

    /** The compliance id of a compliance profile, or null when it has none. */
    public Long getComplianceIdForProfileID(Long profileId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceToProfileRel"));
        sq.addSelectColumn(Column.getColumn("ComplianceToProfileRel", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ComplianceToProfileRel", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        DataObject dO = DataAccess.get(sq);
        return dO.isEmpty() ? null : (Long) dO.getFirstValue("ComplianceToProfileRel", "COMPLIANCE_ID");
    }

    /** The current customer's default compliance profile id, or null when it has none. */
    public Long getDefaultComplianceProfile() throws Exception {
        SelectQuery sq = getCustomerProfilesQuery(CustomerInfoUtil.getInstance().getCustomerId(), DEFAULT_COMPLIANCE_PROFILE);
        // the first one, made with the customer; profiles created later may share its type
        sq.addSortColumn(new SortColumn(Column.getColumn("Profile", "PROFILE_ID"), true));
        DataObject dO = DataAccess.get(sq);
        return dO.isEmpty() ? null : (Long) dO.getFirstValue("Profile", "PROFILE_ID");
    }

    /**
     * Puts "rule_ids", the parent rules of json's compliance_id, into json and returns it; without a
     * compliance id, every parent rule.
     */
    public JSONObject getRuleIDSForComplianceID(JSONObject json) throws Exception {
        DataObject dO;
        String table;
        if (json.has("compliance_id")) {
            table = "ComplianceToRules";
            dO = DataAccess.get(table, new Criteria(Column.getColumn(table, "COMPLIANCE_ID"), json.getLong("compliance_id"), QueryConstants.EQUAL));
        } else {
            table = "ComplianceRules";
            dO = DataAccess.get(table, new Criteria(Column.getColumn(table, "RULE_TYPE"), RuleConstants.PARENT_RULE, QueryConstants.EQUAL));
        }
        JSONArray ruleIds = new JSONArray();
        Iterator rows = dO.getRows(table);
        while (rows.hasNext()) {
            ruleIds.put(((Row) rows.next()).get("RULE_ID"));
        }
        json.put("rule_ids", ruleIds);
        return json;
    }

    /**
     * Creates a compliance profile of the current customer from {PROFILE_NAME, PROFILE_DESCRIPTION?,
     * PROFILE_TYPE? (64500), RULE_IDS: parent rule ids}; with profile_id it modifies that profile:
     * name, description and the rules given. Puts profile_id and compliance_id into the object.
     */
    public JSONObject createComplianceProfile(JSONObject msgBody) throws Exception {
        long now = System.currentTimeMillis();
        boolean modify = msgBody.has("profile_id");
        DataObject dO;
        Row profile;
        Long complianceId = null;
        if (modify) {
            Long profileId = msgBody.getLong("profile_id");
            dO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
            if (dO.isEmpty()) {
                throw new HttpException(404, "No compliance profile " + profileId);
            }
            profile = dO.getFirstRow("Profile");
            complianceId = getComplianceIdForProfileID(profileId);
            dO.updateRow(profile);
        } else {
            dO = DataAccess.constructDataObject();
            profile = new Row("Profile");
            profile.set("PROFILE_NAME", msgBody.getString("PROFILE_NAME"));
            profile.set("PROFILE_TYPE", msgBody.optInt("PROFILE_TYPE", DEFAULT_COMPLIANCE_PROFILE));
            profile.set("IS_MOVED_TO_TRASH", false);
            profile.set("CREATION_TIME", now);
            dO.addRow(profile);
            Row rel = new Row("ProfileToCustomerRel");
            rel.set("PROFILE_ID", profile.get("PROFILE_ID"));
            rel.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            dO.addRow(rel);
        }
        if (msgBody.has("PROFILE_NAME")) {
            profile.set("PROFILE_NAME", msgBody.getString("PROFILE_NAME"));
        }
        if (msgBody.has("PROFILE_DESCRIPTION")) {
            profile.set("PROFILE_DESCRIPTION", msgBody.getString("PROFILE_DESCRIPTION"));
        }
        profile.set("LAST_MODIFIED_TIME", now);
        if (complianceId == null) {
            Row compliance = new Row("ComplianceToProfileRel");
            compliance.set("PROFILE_ID", profile.get("PROFILE_ID"));
            dO.addRow(compliance);
            complianceId = (Long) compliance.get("COMPLIANCE_ID");
        } else if (msgBody.has("RULE_IDS")) {
            DataAccess.delete("ComplianceToRules", new Criteria(Column.getColumn("ComplianceToRules", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL));
        }
        // A new profile needs its rules; a modification replaces them only when given.
        JSONArray ruleIds = modify ? msgBody.optJSONArray("RULE_IDS") : msgBody.getJSONArray("RULE_IDS");
        for (int i = 0; ruleIds != null && i < ruleIds.length(); i++) {
            Row rule = new Row("ComplianceToRules");
            rule.set("COMPLIANCE_ID", complianceId);
            rule.set("RULE_ID", ruleIds.getLong(i));
            dO.addRow(rule);
        }
        DataAccess.update(dO);
        msgBody.put("profile_id", profile.get("PROFILE_ID"));
        msgBody.put("compliance_id", complianceId);
        return msgBody;
    }

    /**
     * Creates the customer's default compliance profile ({CUSTOMER_ID}) unless it has one.
     */
    public void populateDefaultComplianceProfile(JSONObject json) throws Exception {
        populateProfile(json.getLong("CUSTOMER_ID"), DEFAULT_COMPLIANCE_PROFILE, "Default Compliance Profile");
    }

    public void populateStigComplianceProfile(JSONObject json) throws Exception {
        populateProfile(json.getLong("CUSTOMER_ID"), STIG_COMPLIANCE_PROFILE, "STIG Compliance Profile");
    }

    public void populateCisComplianceProfile(JSONObject json) throws Exception {
        populateProfile(json.getLong("CUSTOMER_ID"), CIS_COMPLIANCE_PROFILE, "CIS Compliance Profile");
    }

    /** The customer's profiles of one type. */
    private SelectQuery getCustomerProfilesQuery(Long customerId, int profileType) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return sq;
    }

    private void populateProfile(Long customerId, int profileType, String name) throws Exception {
        SelectQuery sq = getCustomerProfilesQuery(customerId, profileType);
        if (!DataAccess.get(sq).isEmpty()) {
            return;
        }
        Row profile = new Row("Profile");
        profile.set("PROFILE_NAME", name);
        profile.set("PROFILE_TYPE", profileType);
        profile.set("IS_MOVED_TO_TRASH", false);
        DataObject dO = DataAccess.constructDataObject();
        dO.addRow(profile);
        Row rel = new Row("ProfileToCustomerRel");
        rel.set("PROFILE_ID", profile.get("PROFILE_ID"));
        rel.set("CUSTOMER_ID", customerId);
        dO.addRow(rel);
        // its compliance id, checking every parent rule
        Row compliance = new Row("ComplianceToProfileRel");
        compliance.set("PROFILE_ID", profile.get("PROFILE_ID"));
        dO.addRow(compliance);
        Iterator rules = DataAccess.get("ComplianceRules", new Criteria(Column.getColumn("ComplianceRules", "RULE_TYPE"), RuleConstants.PARENT_RULE, QueryConstants.EQUAL)).getRows("ComplianceRules");
        while (rules.hasNext()) {
            Row rule = new Row("ComplianceToRules");
            rule.set("COMPLIANCE_ID", compliance.get("COMPLIANCE_ID"));
            rule.set("RULE_ID", ((Row) rules.next()).get("RULE_ID"));
            dO.addRow(rule);
        }
        DataAccess.add(dO);
    }
}
