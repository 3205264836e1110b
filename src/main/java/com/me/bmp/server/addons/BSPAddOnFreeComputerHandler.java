package com.me.bmp.server.addons;

/**
 * Called when the add-on status changes. The computers chosen for the free add-on are read from
 * FreeAddOnComputers (SoMUtil) where they are needed, so nothing is kept here to reload.
 */
public class BSPAddOnFreeComputerHandler {

    public static void reloadBSPTrialComputerHandler() {
    }
}
