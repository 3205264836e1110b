// Stand-in for the host framework's custom groups: the registry of custom-group listeners.
package com.adventnet.sym.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomGroupUtil {

    private static CustomGroupUtil instance;
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CustomGroupUtil getInstance() {
        if (instance == null) {
            instance = new CustomGroupUtil();
        }
        return instance;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }
}
