/*
 * Reads API keys and API scopes, and resolves integration service ids, through the persistence
 * layer. getServiceId finds an IntegrationService row by name and creates it on first use; the two
 * named wrappers call it with fixed service names. getApiKeyForLoginID matches APIKeyInfo rows on
 * a user and a service id. For scopes, getAllAPIScopesForUser expands the user's role into a role
 * list, and getApplicableAPIScopesForRoles filters every scope against that list.
 */
package com.me.bmp.server.authentication;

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
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APIAuthKeyHandler {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * LoginId must be a Long. Mapping it to a user id runs outside the try block, so failures
     * there propagate, while failures fetching the APIKeyInfo row are logged and yield null.
     * Returns the API_KEY of the first row matching the user and the service, or null when there
     * is none.
     */
    public Object getApiKeyForLoginID(Object LoginId, Long serviceId) throws Exception {
        Object authKey = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APIKeyInfo"));
        sq.addSelectColumn(new Column("APIKeyInfo", "*"));
        sq.setCriteria(new Criteria(new Column("APIKeyInfo", "USER_ID"), DMUserHandler.getUserID((Long) LoginId), 0)
                .and(new Criteria(new Column("APIKeyInfo", "SERVICE_ID"), serviceId, 0)));
        try {
            DataObject authKeyDo = BSPUtil.getPersistence().get(sq);
            if (authKeyDo != null && !authKeyDo.isEmpty()) {
                Row authRow = authKeyDo.getFirstRow("APIKeyInfo");
                authKey = authRow.get("API_KEY");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return authKey;
    }

    /**
     * Resolves the user's single role id, expands it through DMUserHandler.getRoleList into a list
     * of role ids, and filters the scopes against that list.
     */
    public JSONArray getAllAPIScopesForUser(Long userId) throws Exception {
        Long roleId = DMUserHandler.getRoleIdForUser(userId);
        List roleIds = DMUserHandler.getRoleList(String.valueOf(roleId));
        return getApplicableAPIScopesForRoles(roleIds);
    }

    public JSONArray getApplicableAPIScopesForRoles(List roleIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APIKeyScope"));
        // The inner join drops any scope that has no ScopeRoleRel row, so such a scope is never
        // returned.
        sq.addJoin(new Join("APIKeyScope", "ScopeRoleRel", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"},
                Join.INNER_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        DataObject availableScopeDO = DataAccess.get(sq);
        JSONArray applicableScopes = new JSONArray();
        if (availableScopeDO != null && !availableScopeDO.isEmpty()) {
            Iterator scopeItr = availableScopeDO.getRows("APIKeyScope");
            while (scopeItr.hasNext()) {
                Row scopeRow = (Row) scopeItr.next();
                Long scopeID = (Long) scopeRow.get("SCOPE_ID");
                Iterator scopeRoleItr = availableScopeDO.getRows("ScopeRoleRel", new Criteria(new Column("ScopeRoleRel",
                        "SCOPE_ID"), scopeID, QueryConstants.EQUAL));
                List rolesForScope = DBUtil.getColumnValuesAsList(scopeRoleItr, "AAA_ROLE_ID");
                // A scope qualifies only when every role mapped to it is in roleIds. For example,
                // a scope mapped to roles 5 and 7 is kept for roleIds [5, 7, 9] but dropped for
                // [5, 9].
                if (roleIds.containsAll(rolesForScope)) {
                    applicableScopes.put(scopeID);
                }
            }
        }
        return applicableScopes;
    }

    public static Long getBSPClientServiceID(Long userId) throws Exception {
        return getServiceId(userId, "BSP-SELF-CLIENT");
    }

    public static Long getDCBSPIntegServiceID(Long userId) throws Exception {
        return getServiceId(userId, "DC-INTEGRATION");
    }

    /**
     * Returns the SERVICE_ID of the IntegrationService row with this NAME, creating the row when
     * none exists. userId is used only as creator and modifier of a new row.
     */
    public static Long getServiceId(Long userId, String service_name) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationService"));
        selectQuery.addSelectColumn(new Column("IntegrationService", "SERVICE_ID"));
        selectQuery.setCriteria(new Criteria(new Column("IntegrationService", "NAME"), service_name, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getRow("IntegrationService");
            return (Long) row.get("SERVICE_ID");
        } else {
            // No row has this name yet, so one is inserted with STATUS 1 and both timestamps set
            // to the current time.
            Row row = new Row("IntegrationService");
            row.set("NAME", service_name);
            row.set("CREATED_BY", userId);
            row.set("MODIFIED_BY", userId);
            row.set("CREATION_TIME", System.currentTimeMillis());
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("STATUS", 1);
            dataObject = DataAccess.constructDataObject();
            dataObject.addRow(row);
            DataAccess.update(dataObject);
            return (Long) row.get("SERVICE_ID");
        }
    }
}
