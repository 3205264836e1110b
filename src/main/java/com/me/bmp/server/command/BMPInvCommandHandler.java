package com.me.bmp.server.command;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues the inventory-scan command; the agent answers it with its AssetScan message.
 */
public class BMPInvCommandHandler {

    public static final String SCAN_COMMAND = "Scan";
    private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");
    private static BMPInvCommandHandler instance = null;

    public static synchronized BMPInvCommandHandler getInstance() {
        if (instance == null) {
            instance = new BMPInvCommandHandler();
        }
        return instance;
    }

    /**
     * Queues a scan command for each computer. A failure is logged.
     */
    public void scanDevice(List resourceIds) {
        try {
            BMPCommandRepository repository = BMPCommandRepository.getInstance();
            List commandIds = new ArrayList();
            commandIds.add(repository.getCommandId(SCAN_COMMAND, SCAN_COMMAND, null));
            repository.assignCommandToDevices(commandIds, resourceIds);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot queue the scan command for " + resourceIds, ex);
        }
    }
}
