/*
 * Holds one process-wide list of inventory listeners and calls each of them, in the order they
 * were added, when invokeSummaryUpdate runs.
 */
package com.me.bmp.server.inv.datachangelistener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the inventory listeners, called after each stored inventory scan.
 */
public class InventorySummaryHandler {

    private static InventorySummaryHandler instance = null;
    /**
     * Copy-on-write, so a listener added during invokeSummaryUpdate does not disturb the loop
     * under way; a listener added twice is called twice.
     */
    private final List<InventoryDataChangeListener> listeners = new CopyOnWriteArrayList<InventoryDataChangeListener>();

    public static synchronized InventorySummaryHandler getInstance() {
        if (instance == null) {
            instance = new InventorySummaryHandler();
        }
        return instance;
    }

    public void addSummaryListener(InventoryDataChangeListener listener) {
        listeners.add(listener);
    }

    public void invokeSummaryUpdate() {
        for (InventoryDataChangeListener listener : listeners) {
            listener.summaryUpdated();
        }
    }
}
