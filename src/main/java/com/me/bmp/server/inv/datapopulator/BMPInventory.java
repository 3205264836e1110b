package com.me.bmp.server.inv.datapopulator;

/**
 * One section of an inventory scan (a key of BrowserInventory or Inetcpl). BMPInvDataHandler
 * loads the implementation by class name and hands it the section's data.
 */
public interface BMPInventory {

    /**
     * @return false when the section could not be stored; the whole scan is then rolled back
     */
    boolean populateInventoryData(BMPInvdetails details) throws Exception;
}
