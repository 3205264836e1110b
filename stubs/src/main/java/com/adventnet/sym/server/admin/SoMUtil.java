// Stand-in for the host framework's scope of management: the managed computers (ManagedComputer) and the
// computers chosen for free add-ons (stand-in table FreeAddOnComputers). Changing the free computers calls the
// free add-on listeners.
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.addons.listener.handler.FreeAddOnListenerHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoMUtil {

    private static final Logger LOGGER = Logger.getLogger(SoMUtil.class.getName());
    private static SoMUtil instance;

    public static synchronized SoMUtil getInstance() {
        if (instance == null) {
            instance = new SoMUtil();
        }
        return instance;
    }

    /** Writes <server.home>/conf/som.properties: the managed and free add-on computer counts. */
    public static void writeSoMPropsInFile() {
        Properties props = new Properties();
        props.setProperty("managed_computers", String.valueOf(StandInSql.value("SELECT COUNT(*) FROM ManagedComputer WHERE MANAGED_STATUS = 61")));
        props.setProperty("free_addon_computers", String.valueOf(StandInSql.value("SELECT COUNT(*) FROM FreeAddOnComputers")));
        File file = new File(System.getProperty("server.home", "server-home"), "conf" + File.separator + "som.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Scope of management");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot write " + file, ex);
        }
    }

    public Long[] getFreeAddOnComputersForAddons() {
        List<Object[]> rows = StandInSql.query("SELECT RESOURCE_ID FROM FreeAddOnComputers ORDER BY RESOURCE_ID");
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Number) rows.get(i)[0]).longValue();
        }
        return ids;
    }

    public void updateFreeComputersForAddons(Long[] resourceIds) {
        StandInSql.update("DELETE FROM FreeAddOnComputers");
        for (Long id : resourceIds) {
            StandInSql.update("INSERT INTO FreeAddOnComputers (RESOURCE_ID) VALUES (?)", id);
        }
        FreeAddOnListenerHandler.getInstance().invokeFreeAddOnListeners(resourceIds);
    }

    /** Writes the free add-on computers for the agents: <global client data>/free-addon-computers.json. */
    public void generateComputerXMLsForFreeAddons() throws Exception {
        DCMetaDataUtil meta = DCMetaDataUtil.getInstance();
        String file = meta.getClientDataParentDir() + File.separator + meta.getClientDataDirRelative() + File.separator + "free-addon-computers.json";
        JSONObject json = new JSONObject().put("resource_ids", new JSONArray(getFreeAddOnComputersForAddons()));
        ApiFactoryProvider.getFileAccessAPI().writeFile(file, json.toString().getBytes("UTF-8"));
    }
}
