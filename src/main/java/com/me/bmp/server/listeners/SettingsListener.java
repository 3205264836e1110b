package com.me.bmp.server.listeners;

/**
 * Told when the agent settings change.
 */
public interface SettingsListener {

    void settingschanged();
}
