// Stand-in for the host framework's free-edition hook: moving to the free edition hands the computers the admin
// chose to the product's handler (the class named free.edition.handler in bmp/framework-hooks.properties of the
// product), which keeps them and makes them the free add-on computers.
package com.me.devicemanagement.framework.server.license;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONArray;

public abstract class FreeEditionHandler {

    public abstract boolean updateFreeEditionComputerDetails(JSONArray deviceIds) throws Exception;

    public abstract boolean updateFreeEditionComputerDetailsForDCAddOn(JSONArray deviceIds) throws Exception;

    /** The admin's free-edition choice: true when the computers were kept and made the free add-on computers. */
    public static boolean moveToFreeEdition(JSONArray deviceIds) throws Exception {
        FreeEditionHandler handler = getProductHandler();
        return handler.updateFreeEditionComputerDetails(deviceIds) && handler.updateFreeEditionComputerDetailsForDCAddOn(deviceIds);
    }

    private static FreeEditionHandler getProductHandler() throws Exception {
        Properties hooks = new Properties();
        try (InputStream in = FreeEditionHandler.class.getClassLoader().getResourceAsStream("bmp/framework-hooks.properties")) {
            hooks.load(in);
        }
        Class<?> cls = Class.forName(hooks.getProperty("free.edition.handler"));
        return (FreeEditionHandler) cls.getMethod("getInstance").invoke(null);
    }
}
