// Stand-in for the host framework's scope-of-management state: the server parameter hasManagedComputers tells
// whether any computer is managed (MANAGED_STATUS 61).
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.util.StandInSql;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class SoMHandler {

    private static SoMHandler instance;

    public static synchronized SoMHandler getInstance() {
        if (instance == null) {
            instance = new SoMHandler();
        }
        return instance;
    }

    public void updateHasManagedComputers() {
        Number managed = (Number) StandInSql.value("SELECT COUNT(*) FROM ManagedComputer WHERE MANAGED_STATUS = 61");
        SyMUtil.updateSyMParameter("hasManagedComputers", String.valueOf(managed.longValue() > 0));
    }
}
