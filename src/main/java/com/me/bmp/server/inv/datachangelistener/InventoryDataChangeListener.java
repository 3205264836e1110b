package com.me.bmp.server.inv.datachangelistener;

import java.util.logging.Logger;

/**
 * Told after an inventory scan has been stored.
 */
public class InventoryDataChangeListener {

    private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");

    public void summaryUpdated() {
        LOGGER.info("Inventory summary updated");
    }
}
