// Stand-in for the host framework's access to the signed-in user: the credential is bound to the current thread
// (by the sign-in filter, or by code that runs on a user's behalf).
package com.me.devicemanagement.framework.server.authentication;

import java.util.ArrayList;
import java.util.List;

public class AuthUtilAccessAPI {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<List> ROLES = new ThreadLocal<>();

    /** Binds the user to this thread; roles may be null (then read from the user's role). */
    public void setUserCredential(String userName, String domainName, List roles, Long userId) {
        USER_ID.set(userId);
        ROLES.set(roles);
    }

    public void setUserID(Long userId) {
        USER_ID.set(userId);
    }

    public void clearUserCredential() {
        USER_ID.remove();
        ROLES.remove();
    }

    public Long getUserID() {
        return USER_ID.get();
    }

    public Long getLoginID() {
        Long userId = USER_ID.get();
        return userId == null ? null : DMUserHandler.getLoginIdForUserId(userId);
    }

    /** Role names of the bound user. */
    public List getRoles() {
        if (ROLES.get() != null) {
            return ROLES.get();
        }
        Long userId = USER_ID.get();
        return userId == null ? new ArrayList() : DMUserHandler.getRoleNamesForUser(userId);
    }
}
