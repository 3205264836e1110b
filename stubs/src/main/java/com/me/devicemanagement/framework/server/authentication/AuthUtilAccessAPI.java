// Stand-in for the framework's signed-in user access (minimal: the members the views call).
package com.me.devicemanagement.framework.server.authentication;

public class AuthUtilAccessAPI {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

    /** The signed-in user of this request thread, or null. */
    public Long getUserID() {
        return USER_ID.get();
    }

    public void setUserID(Long userId) {
        USER_ID.set(userId);
    }
}
