// Stand-in for the framework's two-factor sign-in action: here only the login name of a user id.
package com.me.devicemanagement.onpremise.server.twofactor;

import com.me.devicemanagement.framework.server.util.DBUtil;

public class TwoFactorAction {

    /**
     * The login name of the user, or null when the id has no login.
     */
    public static String getUserName(Long userId) {
        try {
            return (String) DBUtil.getValueFromDB("AaaLogin", "USER_ID", userId, "NAME");
        } catch (Exception e) {
            return null;
        }
    }
}
