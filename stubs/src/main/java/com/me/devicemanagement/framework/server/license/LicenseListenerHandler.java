// Stand-in for the host framework's registry of licence listeners; a licence change calls each of them.
package com.me.devicemanagement.framework.server.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseListenerHandler {

    private static LicenseListenerHandler instance;
    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized LicenseListenerHandler getInstance() {
        if (instance == null) {
            instance = new LicenseListenerHandler();
        }
        return instance;
    }

    public void addLicenseListener(LicenseListener listener) {
        listeners.add(listener);
    }

    public void invokeLicenseListeners(LicenseEvent event) {
        for (LicenseListener listener : listeners) {
            listener.licenseChanged(event);
        }
    }
}
