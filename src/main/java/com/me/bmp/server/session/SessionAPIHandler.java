/*
 * Manages the SessionAPIKey table, in which each row ties a session id to an API key, together
 * with the APIKeyInfo rows of the BSP self client. Each method builds and runs its own query
 * through DataAccess or DBUtil, so the methods share no state beyond the single instance. The
 * session listener relies on a fixed order of calls: getAPIKeyForSession, then
 * deleteAPIKeyForSession, then apiHasValidSessions. Separately, getAllAPIScopesForUser and
 * getApplicableAPIScopesForRoles turn a user's roles into the ids of the scopes those roles grant.
 */
package com.me.bmp.server.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionAPIHandler {

    private static SessionAPIHandler instance = null;

    /**
     * The instance is created lazily on the first call and reused afterwards. The class has no
     * fields of its own, so every caller shares an object that holds no state.
     */
    public static SessionAPIHandler getInstance() {
        if (instance == null) {
            instance = new SessionAPIHandler();
        }
        return instance;
    }

    /**
     * Inserts the pair only if it is absent. If a row with this key and session already exists,
     * nothing is written, so calling twice with the same pair leaves a single row. The input
     * object is returned unchanged.
     */
    public JSONObject addAPIKeyForSession(JSONObject jsonObject) throws JSONException, DataAccessException {

        String apikey = jsonObject.getString("api_key");
        String sessionId = jsonObject.getString("session_id");

        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("SessionAPIKey", "APIKEY"), apikey, QueryConstants.EQUAL).and(new Criteria(new Column("SessionAPIKey", "SESSION_ID"), sessionId, QueryConstants.EQUAL)));
        DataObject dO = DataAccess.get(sq);

        Row sapiRow = new Row("SessionAPIKey");
        if (dO == null || dO.isEmpty()) {
            // DataAccess.get may return null, so an empty DataObject is built to hold the new row
            // before update persists it.
            if (dO == null) {
                dO = DataAccess.constructDataObject();
            }
            sapiRow.set("APIKEY", apikey);
            sapiRow.set("SESSION_ID", sessionId);
            dO.addRow(sapiRow);
            DataAccess.update(dO);
        } else {
            sapiRow = dO.getRow("SessionAPIKey");

        }
        return jsonObject;

    }
   /**
    * Returns true if the session is mapped to any key at all; the key is not compared.
    */
   public boolean sessionAlreadyHasAPIKey(JSONObject jsonObject) throws JSONException, DataAccessException {
        String sessionId = jsonObject.getString("session_id");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
         sq.setCriteria(new Criteria(new Column("SessionAPIKey", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
        DataObject dO = DataAccess.get(sq);

        if (dO == null || dO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Only api_key is read, so the session_id in the same object is ignored. The result is true
     * while any session row, including rows from other sessions, still references the key.
     */
    public boolean apiHasValidSessions(JSONObject jsonObject) throws JSONException, DataAccessException, SyMException {
        String api_key = jsonObject.getString("api_key");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new  Column("SessionAPIKey","APIKEY"), api_key, QueryConstants.EQUAL));
        DataObject dO = DataAccess.get(sq);

        if (dO == null || dO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Both criteria are ANDed, so they must match on the same row. A key mapped to a different
     * session returns false.
     */
    public boolean validateAPISessionKey(JSONObject jsonObject) throws JSONException,SyMException, DataAccessException{
         String apikey = jsonObject.getString("api_key");
         String sessionId = jsonObject.getString("session_id");
         

         SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
         sq.addSelectColumn(new  Column(null, "*"));
         Criteria sessionCriteria = new Criteria(new  Column("SessionAPIKey","SESSION_ID"), sessionId, QueryConstants.EQUAL);
         Criteria apikeyCriteria = new Criteria(new Column("SessionAPIKey","APIKEY"), apikey, QueryConstants.EQUAL);
         sq.setCriteria(sessionCriteria.and(apikeyCriteria));
         DataObject dO = DataAccess.get(sq);
         if(dO == null || dO.isEmpty()){
             return false;
         }else{
             return true;
         }
    }
    /**
     * A key counts as a self-client key only when an APIKeyInfo row has this key and also the BSP
     * client service id derived from the current auth user id.
     */
    public boolean isAPIKeyForSelfClient(String apikey)throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APIKeyInfo"));
        sq.addSelectColumn(new  Column(null, "*"));
        Criteria apikeyCriteria = new Criteria(new  Column("APIKeyInfo","API_KEY"), apikey, QueryConstants.EQUAL);
        Column column = new Column("APIKeyInfo","SERVICE_ID");
        Criteria serviceIdCriteria = new Criteria(column, APIAuthKeyHandler.getBSPClientServiceID(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()),QueryConstants.EQUAL);
        sq.setCriteria(apikeyCriteria.and(serviceIdCriteria));

        DataObject dO = DataAccess.get(sq);

        if (dO == null || dO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Reads the APIKEY column of the SessionAPIKey row whose SESSION_ID equals the argument, using
     * DBUtil, and casts the result to String.
     */
    public String getAPIKeyForSession(String sessionId) throws Exception {
        return (String) DBUtil.getValueFromDB("SessionAPIKey", "SESSION_ID", sessionId, "APIKEY");
    }
    public void deleteAPIKeyForSession(String sessionId) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl("SessionAPIKey");
        dq.setCriteria(new Criteria(new Column("SessionAPIKey","SESSION_ID"), sessionId,QueryConstants.EQUAL));
        DataAccess.delete(dq);
    }

    public void emptyAllSessionAPIs() throws Exception {
        // No criteria are set on this delete, so it targets every SessionAPIKey row and clears the
        // mappings of all sessions.
        DeleteQuery dq = new DeleteQueryImpl("SessionAPIKey");
        DataAccess.delete(dq);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationService"));
        selectQuery.addSelectColumn(new Column("IntegrationService", "SERVICE_ID"));
        selectQuery.setCriteria(new Criteria(new Column("IntegrationService", "NAME"), "BSP-SELF-CLIENT", QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(selectQuery);
        // -1 is the marker for "service not found". When no IntegrationService row is named
        // BSP-SELF-CLIENT, the APIKeyInfo delete below is skipped.
        Long integ_service_id = -1L;
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getRow("IntegrationService");
            integ_service_id = (Long) row.get("SERVICE_ID");
        }
        // Because integ_service_id is a Long compared with a long literal, it is unboxed and the
        // comparison is numeric, not by reference.
        if (integ_service_id != -1L) {
            DeleteQuery dq1 = new DeleteQueryImpl("APIKeyInfo");
            dq1.setCriteria(new Criteria(new Column("APIKeyInfo", "SERVICE_ID"), integ_service_id, QueryConstants.EQUAL));
            DataAccess.delete(dq1);
        }

    }
     /**
      * Resolves the user's role id, expands it to a list through DMUserHandler.getRoleList, and
      * passes that list on to the scope check.
      */
     public JSONArray getAllAPIScopesForUser(Long userId) throws Exception {

        Long roleId = DMUserHandler.getRoleIdForUser(userId);
        List roleIds = DMUserHandler.getRoleList(String.valueOf(roleId));
        return getApplicableAPIScopesForRoles(roleIds);

    }
      /**
       * The inner join drops scopes that have no ScopeRoleRel rows, so those scopes can never be
       * returned. contains relies on equals, so roleIds must hold Long values for matches to
       * occur.
       */
      public JSONArray getApplicableAPIScopesForRoles(List roleIds) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APIKeyScope"));
        sq.addJoin(new Join("APIKeyScope", "ScopeRoleRel", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        DataObject availableScopeDO = DataAccess.get(sq);
        JSONArray applicableScopes = new JSONArray();
        if (availableScopeDO != null && !availableScopeDO.isEmpty()) {
            Iterator scopeItr = availableScopeDO.getRows("APIKeyScope");
            while (scopeItr.hasNext()) {
                Row scopeRow = (Row) scopeItr.next();
                Long scopeID = (Long)scopeRow.get("SCOPE_ID");
                // This filters the rows of the DataObject already loaded in memory; it runs no new
                // database query for each scope.
                Iterator scopeRoleItr = availableScopeDO.getRows("ScopeRoleRel", new Criteria(new Column("ScopeRoleRel", "SCOPE_ID"), scopeID, QueryConstants.EQUAL));
                Iterator rolesForScope = DBUtil.getColumnValuesAsList(scopeRoleItr, "AAA_ROLE_ID").iterator();
                while(rolesForScope.hasNext()){
                   Long role_id = (Long) rolesForScope.next();
                   // The break adds each scope at most once. Example: scope 5 is linked to roles 2
                   // and 7, and roleIds holds 7, so 5 is put once and its remaining roles are not
                   // checked.
                   if(roleIds.contains(role_id )){
                       applicableScopes.put(scopeID);
                       break;
                   } 
                }
            }
        }
        return applicableScopes;
    }
}
