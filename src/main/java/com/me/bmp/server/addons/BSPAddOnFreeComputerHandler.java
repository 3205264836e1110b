package com.me.bmp.server.addons;

import com.adventnet.sym.server.admin.SoMUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the computers chosen for the free (trial) add-on, reloaded when the add-on status changes.
 */
public class BSPAddOnFreeComputerHandler {

    private static volatile List<Long> freeComputers = Collections.emptyList();

    public static void reloadBSPTrialComputerHandler() {
        freeComputers = Arrays.asList(SoMUtil.getInstance().getFreeAddOnComputersForAddons());
    }
}
