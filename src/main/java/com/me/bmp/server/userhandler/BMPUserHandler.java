package com.me.bmp.server.userhandler;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logins of the product's users.
 */
public class BMPUserHandler {

    private static final Logger LOGGER = Logger.getLogger("BMPClientAPILogger");

    /**
     * True when the login is restricted to custom groups of computers (a row in UserCustomGroupMapping).
     */
    public static boolean isUserMappedWithCustomGroup(Long loginId) {
        try {
            return DBUtil.getValueFromDB("UserCustomGroupMapping", "LOGIN_ID", loginId, "GROUP_RESOURCE_ID") != null;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the custom groups of login " + loginId, ex);
            return false;
        }
    }
}
