package com.me.bmp.server.util;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.io.File;

/**
 * Client-data folders that agents download from.
 */
public class BSPMetaDataUtil {

    private static BSPMetaDataUtil instance = null;

    public static synchronized BSPMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new BSPMetaDataUtil();
        }
        return instance;
    }

    /**
     * The customer's client-data folder, the one the distribution metadata names for the customer.
     */
    public String getClientDataDir(Long customerId) {
        DCMetaDataUtil meta = DCMetaDataUtil.getInstance();
        return meta.getClientDataParentDir() + File.separator + meta.getClientDataDirRelative(customerId);
    }
}
