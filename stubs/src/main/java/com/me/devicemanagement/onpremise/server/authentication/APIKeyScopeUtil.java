// Stand-in for the host's API-key scopes: the roles that scopes carry (table ScopeRoleRel).
package com.me.devicemanagement.onpremise.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInSql;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class APIKeyScopeUtil {

    public static APIKeyScopeUtil getNewInstance() {
        return new APIKeyScopeUtil();
    }

    public List<Long> convertLongJSONArrayTOList(JSONArray array) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }

    public List<Long> getRolesForScopes(List<Long> scopeIds) {
        List<Long> roles = new ArrayList<>();
        for (Long scopeId : scopeIds) {
            for (Object[] row : StandInSql.query("SELECT AAA_ROLE_ID FROM ScopeRoleRel WHERE SCOPE_ID = ?", scopeId)) {
                roles.add(((Number) row[0]).longValue());
            }
        }
        return roles;
    }
}
