package com.me.bmp.server.handlers;

import com.me.devicemanagement.framework.server.authentication.RoleListener;
import com.me.devicemanagement.framework.server.authentication.RoleListenerHandler;

/**
 * Product hooks into the framework's user management.
 */
public class BSPHandler {

    /**
     * Registers the product's listener of user-role changes.
     */
    public static void registerRoleListener() {
        RoleListenerHandler.getInstance().addRoleListener(new RoleListener() {
        });
    }
}
