// Stand-in for the host's login details: the scope of a login (0: all computers), column LOGIN_SCOPE of AaaLogin.
package com.adventnet.sym.server.authentication;

import com.me.devicemanagement.framework.server.util.StandInSql;

public class DCCoreUserHandler {

    public static Long getLoginScope(Long loginId) {
        Object scope = StandInSql.value("SELECT LOGIN_SCOPE FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
        return scope == null ? null : ((Number) scope).longValue();
    }
}
