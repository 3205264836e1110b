// Stand-in for the host framework's custom-group helper: only its closing of a query's connection and result.
package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {

    private static final CustomGroupUtil INSTANCE = new CustomGroupUtil();

    public static CustomGroupUtil getInstance() {
        return INSTANCE;
    }

    public void closeConnection(Connection conn, DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(CustomGroupUtil.class.getName()).log(Level.WARNING, "close failed", ex);
        }
    }
}
