// Stand-in for the host framework's registry of user-role listeners.
package com.me.devicemanagement.framework.server.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoleListenerHandler {

    private static RoleListenerHandler instance;
    private final List<RoleListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized RoleListenerHandler getInstance() {
        if (instance == null) {
            instance = new RoleListenerHandler();
        }
        return instance;
    }

    public void addRoleListener(RoleListener listener) {
        listeners.add(listener);
    }
}
