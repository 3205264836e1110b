package com.me.bmp.server.inv.util;

/**
 * How an extension is installed on a computer, and its state there.
 */
public class ExtensionToResourceDetailsMapper implements JsonTableMapper {

    public String getTableName() {
        return "InstalledExtensionDetailsInResource";
    }

    public String[][] getColumnMapping() {
        return new String[][]{
            {"res_to_extension", "RES_TO_EXTN_ID"},
            {"UserName", "USER_NAME"},
            {"InstallType", "EXTN_INSTALL_TYPE"},
            {"Status", "STATUS"}
        };
    }
}
