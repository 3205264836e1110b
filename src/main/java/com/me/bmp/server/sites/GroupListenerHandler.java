/*
 * Keeps one shared list of site group listeners and passes each group change to all of them in
 * registration order.
 */
package com.me.bmp.server.sites;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Registry of the web-domain group listeners, called when a group's members change.
 */
public class GroupListenerHandler {

    private static GroupListenerHandler instance = null;
    /**
     * Copy-on-write lets invokeGroupUpdate iterate a snapshot while listeners are added; a
     * listener added twice is called twice.
     */
    private final List<SiteGroupListener> listeners = new CopyOnWriteArrayList<SiteGroupListener>();

    public static synchronized GroupListenerHandler getInstance() {
        if (instance == null) {
            instance = new GroupListenerHandler();
        }
        return instance;
    }

    public void addGroupModifiedListener(SiteGroupListener listener) {
        listeners.add(listener);
    }

    public void invokeGroupUpdate(JSONObject group) {
        for (SiteGroupListener listener : listeners) {
            listener.groupModified(group);
        }
    }
}
