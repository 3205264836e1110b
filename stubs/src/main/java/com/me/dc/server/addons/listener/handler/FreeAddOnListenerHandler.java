// Stand-in for the host framework's registry of free add-on computer listeners; SoMUtil calls them when the free
// add-on computers change.
package com.me.dc.server.addons.listener.handler;

import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FreeAddOnListenerHandler {

    private static FreeAddOnListenerHandler instance;
    private final List<FreeAddOnsComputerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FreeAddOnListenerHandler getInstance() {
        if (instance == null) {
            instance = new FreeAddOnListenerHandler();
        }
        return instance;
    }

    public void addFreeAddOnListener(FreeAddOnsComputerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void invokeFreeAddOnListeners(Long[] resourceIds) {
        for (FreeAddOnsComputerListener listener : listeners) {
            listener.computersModified(resourceIds);
        }
    }
}
