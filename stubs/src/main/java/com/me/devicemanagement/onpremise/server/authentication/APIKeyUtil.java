// Stand-in for the host's API keys: rows of APIKeyInfo (STATUS 1 valid, 0 invalidated; EXPIRY_TIME in ms, null for
// none) with their scopes in APIKeyScopeRel. getUserDetails answers status "success" (status_id 100) for a valid key,
// else "failure" with status_id 101 (unknown), 102 (invalidated) or 103 (expired).
package com.me.devicemanagement.onpremise.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInSql;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIKeyUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static APIKeyUtil getNewInstance() {
        return new APIKeyUtil();
    }

    /** A new key for USER_ID and SERVICE_ID with the scopes scope_ids; answers API_KEY and API_KEY_ID. */
    public JSONObject createAPIKey(JSONObject props) {
        String key = newKey();
        StandInSql.update("INSERT INTO APIKeyInfo (API_KEY, USER_ID, SERVICE_ID, STATUS) VALUES (?, ?, ?, 1)",
                key, props.opt("USER_ID"), props.opt("SERVICE_ID"));
        Object keyId = StandInSql.value("SELECT API_KEY_ID FROM APIKeyInfo WHERE API_KEY = ?", key);
        JSONArray scopes = props.optJSONArray("scope_ids");
        for (int i = 0; scopes != null && i < scopes.length(); i++) {
            StandInSql.update("INSERT INTO APIKeyScopeRel (API_KEY_ID, SCOPE_ID) VALUES (?, ?)", keyId, scopes.getLong(i));
        }
        return new JSONObject().put("API_KEY", key).put("API_KEY_ID", keyId);
    }

    public JSONObject getUserDetails(JSONObject request) {
        List<Object[]> rows = StandInSql.query("SELECT API_KEY_ID, USER_ID, SERVICE_ID, STATUS, EXPIRY_TIME FROM APIKeyInfo WHERE API_KEY = ?",
                request.optString("API_KEY"));
        if (rows.isEmpty()) {
            return new JSONObject().put("status", "failure").put("status_id", 101);
        }
        Object[] row = rows.get(0);
        if (!Integer.valueOf(1).equals(row[3])) {
            return new JSONObject().put("status", "failure").put("status_id", 102);
        }
        if (row[4] != null && ((Number) row[4]).longValue() < System.currentTimeMillis()) {
            return new JSONObject().put("status", "failure").put("status_id", 103);
        }
        JSONArray scopes = new JSONArray();
        for (Object[] scope : StandInSql.query("SELECT SCOPE_ID FROM APIKeyScopeRel WHERE API_KEY_ID = ?", row[0])) {
            scopes.put(scope[0]);
        }
        return new JSONObject().put("status", "success").put("status_id", 100).put("API_KEY_ID", row[0])
                .put("USER_ID", row[1]).put("SERVICE_ID", row[2]).put("scope_ids", scopes);
    }

    /** A new key value for API_KEY_ID, valid again; answers API_KEY and API_KEY_ID. */
    public JSONObject regenerateAPIKey(JSONObject request) throws Exception {
        String key = newKey();
        if (StandInSql.update("UPDATE APIKeyInfo SET API_KEY = ?, STATUS = 1, EXPIRY_TIME = NULL WHERE API_KEY_ID = ?",
                key, request.get("API_KEY_ID")) == 0) {
            throw new Exception("No API key with id " + request.get("API_KEY_ID"));
        }
        return new JSONObject().put("API_KEY", key).put("API_KEY_ID", request.get("API_KEY_ID"));
    }

    public boolean invalidateAPIKey(JSONObject request) {
        return StandInSql.update("UPDATE APIKeyInfo SET STATUS = 0 WHERE API_KEY_ID = ?", request.get("API_KEY_ID")) > 0;
    }

    private static String newKey() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
