// Stand-in for the host framework's client-data folders: the same folders as the distribution metadata.
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {

    private static DCMetaDataUtil instance;

    public static synchronized DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getClientDataParentDir() {
        return com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir();
    }

    /** The global client-data folder. */
    public String getClientDataDir() {
        com.adventnet.sym.server.deploy.DCMetaDataUtil deploy = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
        return deploy.getClientDataParentDir() + File.separator + deploy.getClientDataDirRelative();
    }
}
