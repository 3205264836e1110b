// Stand-in for the framework's MDM utility: the persistence handle the product reads through.
package com.adventnet.sym.server.mdm.util;

import com.adventnet.persistence.Persistence;

public class MDMUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
