package com.me.bmp.server.compliance.profile;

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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONObject;

/**
 * The compliance profiles: Profile rows of the compliance types, tied to their customer by
 * ProfileToCustomerRel; ComplianceToProfileRel gives each its compliance id, the id the results
 * (ResourceToComplianceRules) carry.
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
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DEFAULT_COMPLIANCE_PROFILE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)));
        DataObject dO = DataAccess.get(sq);
        return dO.isEmpty() ? null : (Long) dO.getFirstValue("Profile", "PROFILE_ID");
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

    private void populateProfile(Long customerId, int profileType, String name) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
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
        DataAccess.add(dO);
    }
}
