// Stand-in for the host framework's scope of management: the managed computers (ManagedComputer) and the
// computers chosen for free add-ons (stand-in table FreeAddOnComputers). Changing the free computers calls the
// free add-on listeners; removing a computer tells each add-on's handler and deletes its rows.
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.dc.server.addons.listener.handler.FreeAddOnListenerHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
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

    /** Ids (Long) of the managed computers matching the criteria (on Resource or ManagedComputer); null for all. */
    public List getSoMResourceIDs(Criteria criteria) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        Iterator rows = getAllSoMComputer(criteria).getRows("ManagedComputer");
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
        }
        return ids;
    }

    /** The Resource and ManagedComputer rows of the managed computers matching the criteria; null for all. */
    public DataObject getAllSoMComputer(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("ManagedComputer", "*"));
        query.addSelectColumn(new Column("Resource", "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return DataAccess.get(query);
    }

    /** Takes the computers out of management: each add-on's handler removes its part, then their rows go. */
    public void removeComputers(Object[] resourceIds, Long userId) {
        List<AddOnsApplicationHandler> handlers = AddOnHandler.getInstance().getApplicationHandlers();
        for (Object id : resourceIds) {
            Long resourceId = ((Number) id).longValue();
            for (AddOnsApplicationHandler handler : handlers) {
                handler.removeAddonForResource(resourceId);
            }
            for (String table : new String[]{"FreeAddOnComputers", "AgentContact", "Computer", "ManagedComputer", "Resource"}) {
                StandInSql.update("DELETE FROM " + table + " WHERE RESOURCE_ID = ?", resourceId);
            }
        }
        LOGGER.log(Level.INFO, "Computers {0} removed by user {1}", new Object[]{Arrays.toString(resourceIds), userId});
    }
}
