// Stand-in for the host framework's device-management utilities: the persistence handle.
package com.adventnet.sym.server.mdm.util;

import com.adventnet.persistence.Persistence;

public class MDMUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
