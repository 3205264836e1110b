// Stand-in for the host framework's user and role lookup, on the stand-in tables AaaUser, AaaLogin, AaaRole and
// AaaUserRole (stub-schema.sql). The current login is the user bound to the thread by AuthUtilAccessAPI.
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.util.ArrayList;
import java.util.List;

public class DMUserHandler {

    /** The login of the user bound to this thread, or null. */
    public static Long getLoginId() {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    public static Long getUserID(Long loginId) throws SyMException {
        try {
            return getDCUserID(loginId);
        } catch (RuntimeException ex) {
            throw new SyMException("Cannot read the user of login " + loginId, ex);
        }
    }

    public static Long getDCUserID(Long loginId) {
        return toLong(StandInSql.value("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?", loginId));
    }

    /** The user of the login with this name, or null. */
    public static Long getUserIDForLoginName(String loginName) {
        return toLong(StandInSql.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName));
    }

    public static Long getLoginIdForUserId(Long userId) {
        return toLong(StandInSql.value("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", userId));
    }

    /** The login name of the login. */
    public static String getDCUser(Long loginId) {
        return loginId == null ? null : (String) StandInSql.value("SELECT NAME FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }

    public static String getUserName(Long loginId) {
        return getDCUser(loginId);
    }

    public static Long getRoleIdForUser(Long userId) throws SyMException {
        return toLong(StandInSql.value("SELECT ROLE_ID FROM AaaUserRole WHERE USER_ID = ? ORDER BY ROLE_ID", userId));
    }

    /** The role ids (Long) that the role covers: the role itself. */
    public static List getRoleList(String roleId) throws SyMException {
        List<Long> roles = new ArrayList<>();
        if (roleId != null && !"null".equals(roleId)) {
            roles.add(Long.valueOf(roleId));
        }
        return roles;
    }

    public static List<Long> getRoleIdsFromRoleName(List<String> roleNames) {
        List<Long> ids = new ArrayList<>();
        for (String name : roleNames) {
            Long id = toLong(StandInSql.value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", name));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<String> getRoleNamesForUser(Long userId) {
        List<String> names = new ArrayList<>();
        for (Object[] row : StandInSql.query("SELECT r.NAME FROM AaaRole r JOIN AaaUserRole ur ON r.ROLE_ID = ur.ROLE_ID WHERE ur.USER_ID = ?", userId)) {
            names.add((String) row[0]);
        }
        return names;
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
