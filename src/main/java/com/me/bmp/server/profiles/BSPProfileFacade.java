/*
 * Builds profile statistics for one customer. Both public methods first load the customer's
 * Profile rows through getProfiles. They then read the RecentProfileForResource and
 * RecentProfileForGroup tables by PROFILE_ID through getRows to see where each profile is applied.
 * rows turns each query result into a list.
 */
package com.me.bmp.server.profiles;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Profile summaries of the request's customer (msg_header.filters.customer_id), counted from the
 * profiles' current device and group associations. Holds no state, so one instance serves every
 * request.
 */
public class BSPProfileFacade {

    /** Counts over all profiles: total, trashed, deployed (associated with a device or group), yet to deploy, devices with a profile. */
    public Object getOverallProfileStatus(JSONObject message) throws Exception {
        List<Row> profiles = getProfiles(message, null);
        Set<Object> deployed = new HashSet<>();
        Set<Object> devices = new HashSet<>();
        // Only a stored Boolean.TRUE counts as trashed; null and false do not.
        int trashed = 0;
        for (Row profile : profiles) {
            if (Boolean.TRUE.equals(profile.get("IS_MOVED_TO_TRASH"))) {
                trashed++;
            }
        }
        // The association queries run only when there are profiles, so getRows never gets an empty
        // IN list.
        if (!profiles.isEmpty()) {
            Object[] ids = profiles.stream().map(row -> row.get("PROFILE_ID")).toArray();
            for (Row row : getRows("RecentProfileForResource", ids)) {
                deployed.add(row.get("PROFILE_ID"));
                devices.add(row.get("RESOURCE_ID"));
            }
            // A profile on both a device and a group is counted once in deployed, and groups add
            // no devices. Example: 5 profiles, with A on two devices and A and B on a group, gives
            // deployed 2, yet to deploy 3, devices 2.
            for (Row row : getRows("RecentProfileForGroup", ids)) {
                deployed.add(row.get("PROFILE_ID"));
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("total_profiles", profiles.size());
        summary.put("trashed_profiles", trashed);
        summary.put("deployed_profiles", deployed.size());
        // Trashed profiles are not excluded from the total, deployed or yet-to-deploy counts.
        summary.put("yet_to_deploy_profiles", profiles.size() - deployed.size());
        summary.put("devices_with_profiles", devices.size());
        return summary;
    }

    /** One profile (msg_header.resource_identifier.profile_id): its name, type, trash flag, device and group counts. */
    public Object getProfileSummary(JSONObject message) throws Exception {
        // getLong throws when profile_id is missing; the customer filter in getProfiles makes
        // another customer's profile count as not found.
        Long profileId = message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("profile_id");
        List<Row> profiles = getProfiles(message, profileId);
        if (profiles.isEmpty()) {
            throw new IllegalArgumentException("No profile " + profileId);
        }
        Row profile = profiles.get(0);
        Object[] ids = {profileId};
        JSONObject summary = new JSONObject();
        summary.put("profile_id", profileId);
        summary.put("profile_name", profile.get("PROFILE_NAME"));
        summary.put("profile_type", profile.get("PROFILE_TYPE"));
        summary.put("is_moved_to_trash", Boolean.TRUE.equals(profile.get("IS_MOVED_TO_TRASH")));
        // Both counts are association rows for the profile, one per row in each table.
        summary.put("device_count", getRows("RecentProfileForResource", ids).size());
        summary.put("group_count", getRows("RecentProfileForGroup", ids).size());
        return summary;
    }

    private List<Row> getProfiles(JSONObject message, Long profileId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        // optLong gives 0 when customer_id is absent.
        Long customerId = message.getJSONObject("msg_header").getJSONObject("filters").optLong("customer_id");
        Criteria criteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        // With a null profileId the query returns every profile of the customer; otherwise it is
        // narrowed to that profile.
        if (profileId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return rows(DataAccess.get(query), "Profile");
    }

    private List<Row> getRows(String table, Object[] profileIds) throws Exception {
        return rows(DataAccess.get(table, new Criteria(Column.getColumn(table, "PROFILE_ID"), profileIds, QueryConstants.IN)), table);
    }

    /**
     * An empty DataObject gives an empty list without asking for its rows.
     */
    private static List<Row> rows(DataObject dataObject, String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows(table);
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        }
        return rows;
    }
}
