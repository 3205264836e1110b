/*
 * Drives add-on enable and disable requests, per-computer add-on assignment, the licence and
 * new-customer listeners, the free-edition move, agent settings updates and the add-on router
 * mapping against one service started for the whole class. Results are checked in the database and
 * in files under a copied server home. Each test starts from three managed computers of customer 1
 * and add-on status 0, but the running service, the database and the written files persist between
 * tests.
 */
package com.me.bmp.server.addons;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.Database;
import com.me.bmp.server.addonmanagement.AddOnManagementWrapper;
import com.me.bmp.server.agent.settings.AgentSettingsFacade;
import com.me.bmp.server.service.BrowserManagerService;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J48-J53: the add-on, licence, customer and free-edition events as the framework stand-ins raise them, on a started service. */
class AddOnEventsTest {

    /**
     * Static, so one temporary directory serves every test, and files the service writes there
     * persist across tests.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void startService() throws Exception {
        FileUtils.copyDirectory(new File("server-home"), home.toFile());
        System.setProperty("server.home", home.toString());
        // Set before the database is reset and the service created; DB_CLOSE_DELAY=-1 keeps the
        // named H2 in-memory database alive after its last connection closes, so rows persist
        // between TestSql calls.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:addonevents;DB_CLOSE_DELAY=-1");
        System.setProperty("bmp.msp", "true");
        Database.reset();
        // Seeds scheduled task 900 with ADMIN_STATUS 4; the first test expects an enable to change
        // it to 3 and a disable to set it back to 4.
        sql("INSERT INTO TaskDetails (TASK_ID, TASK_NAME, CLASS_NAME, TYPE) VALUES (900, 'BSPScan', 'x.Task', 64000)");
        sql("INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (900, 'BSPScan')");
        sql("INSERT INTO ScheduledTaskDetails (SCHEDULE_ID, TASK_ID) VALUES (900, 900)");
        sql("INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) VALUES (900, 900, 4)");
        BrowserManagerService service = new BrowserManagerService();
        // create runs before start, and only once, so all tests share this running service.
        service.create(null);
        service.start();
    }

    @AfterAll
    static void restore() {
        // Clears the properties so later test classes in the same JVM do not inherit them; the
        // in-memory database is not dropped here.
        System.clearProperty("server.home");
        System.clearProperty("bmp.db.url");
        System.clearProperty("bmp.msp");
    }

    /** Three managed computers of customer 1; 103 is not eligible (OS_PLATFORM 2). */
    @BeforeEach
    void computers() throws Exception {
        // The tables the tests fill are emptied before each test; AddOnStatus is only reset to 0,
        // so the per-customer row the tests read stays.
        for (String table : new String[]{"ManagedResourceBsp", "ManagedComputer", "Computer", "AgentContact", "BMPEventLog", "FreeAddOnComputers", "AgentNotification"}) {
            sql("DELETE FROM " + table);
        }
        sql("DELETE FROM Resource");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (101, 'a', 1), (102, 'b', 1), (103, 'c', 1)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (101, 61), (102, 61), (103, 61)");
        // Computer 103 has OS_PLATFORM 2, and every expectation below leaves it out of
        // ManagedResourceBsp.
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (101, 1), (102, 1), (103, 2)");
        // The install notification expected in the first test lists 103, 102, 101, the order of
        // rising LAST_CONTACT_TIME seeded here.
        sql("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (101, 3), (102, 2), (103, 1)");
        sql("UPDATE AddOnStatus SET STATUS = 0");
    }

    static String bspRows() throws Exception {
        // Each row as id:INSTALLATION_STATUS, sorted, so two rows read "101:21 102:21" and none
        // read an empty string.
        return query("SELECT MANAGED_RESOURCE_ID || ':' || INSTALLATION_STATUS FROM ManagedResourceBsp ORDER BY 1");
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(home.resolve(file)), StandardCharsets.UTF_8);
    }

    static boolean status(int status, Object... resourceIds) throws Exception {
        // Status 1 without ids acts on every eligible computer in the first test; status 2 with
        // ids acts only on those given.
        JSONObject request = new JSONObject().put("add_on_name", "BrowserSecurity").put("status", status);
        if (resourceIds.length > 0) {
            request.put("resource_ids", new JSONArray(resourceIds));
        }
        return AddOnHandler.getInstance().enableOrDisableAddOns(request);
    }

    @Test
    void enableForAllThenDisableThenEnableAgain() throws Exception {
        // Removed first so the component_version check proves the enable wrote the file afresh.
        Files.deleteIfExists(home.resolve("client-data/global/bsp-meta.json"));
        assertTrue(status(1));
        // Enabling for all gives a row at 21 for each eligible computer, both carrying
        // MANAGED_STATUS 61.
        assertEquals("101:21 102:21", bspRows());
        assertEquals("61 61", query("SELECT MANAGED_STATUS FROM ManagedResourceBsp"));
        assertEquals("3", query("SELECT ADMIN_STATUS FROM Scheduled_Task WHERE TASK_ID = 900"));
        assertEquals("11.3.0", new JSONObject(read("client-data/global/bsp-meta.json")).getString("component_version"));
        String master = read("client-data/customer-1/master-meta.json");
        // The customer's master meta must record the status change and point at the global meta
        // file.
        assertTrue(master.contains("bsp-addon-status-change") && master.contains("global/bsp-meta.json"), master);
        assertEquals("install:[103, 102, 101]", query("SELECT COMMAND || ':' || RESOURCE_IDS FROM AgentNotification"));
        assertEquals("1", query("SELECT STATUS FROM AddOnStatus WHERE CUSTOMER_ID = 1"));
        assertEquals("1", query("SELECT COUNT(*) FROM METrackParams WHERE PARAM_NAME = 'BSP_ADDON_ENABLE_TIME'"));

        // Disabling keeps the rows, moves them to 24 and writes one event log row with event
        // 50352.
        assertTrue(status(0));
        assertEquals("101:24 102:24", bspRows());
        assertEquals("50352:BrowserSecurity disabled", query("SELECT EVENT_ID || ':' || REMARKS_ARGS FROM BMPEventLog"));
        assertEquals("4", query("SELECT ADMIN_STATUS FROM Scheduled_Task WHERE TASK_ID = 900"));

        // A second enable after a disable leaves the rows at 22, not 21; BMPServerServletTest
        // shows an agent at 22 being sent one scan.
        assertTrue(status(1));
        assertEquals("101:22 102:22", bspRows());
    }

    @Test
    void enableForSelectedComputersTouchesOnlyTheEligibleOnesGiven() throws Exception {
        // Status 2 with 101 and 103: only 101 gets a row, as 103 is not eligible, the status
        // becomes 2 and the free add-on computers file is written.
        assertTrue(status(2, 101L, 103L));
        assertEquals("101:21", bspRows());
        assertEquals("2", query("SELECT STATUS FROM AddOnStatus WHERE CUSTOMER_ID = 1"));
        assertTrue(Files.exists(home.resolve("client-data/global/free-addon-computers.json")));
    }

    @Test
    void proxyIntegratedServerRefusesTheEnable() throws Exception {
        Path solution = home.resolve("conf/solutions/BrowserSecurityPlus.properties");
        Files.createDirectories(solution.getParent());
        // With this solution file in place the enable is refused, and the error text is written
        // into the request object itself.
        Files.write(solution, "host=proxy.local\n".getBytes(StandardCharsets.UTF_8));
        try {
            JSONObject request = new JSONObject().put("add_on_name", "BrowserSecurity").put("status", 1);
            assertFalse(AddOnHandler.getInstance().enableOrDisableAddOns(request));
            assertEquals("already integrated by proxy model.contact support", request.getString("error"));
            // A refused enable changes nothing: no rows, and the status is still 0.
            assertEquals("", bspRows());
            assertEquals("0", query("SELECT STATUS FROM AddOnStatus WHERE CUSTOMER_ID = 1"));
        } finally {
            // Deleted in finally so the shared home does not refuse enables in later tests.
            Files.delete(solution);
        }
    }

    @Test
    void perComputerAddKeepsToEligibleComputersWithinTheLicensedCount() throws Exception {
        // Adds 24 eligible computers, 200 to 223, to the three seeded ones.
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) SELECT X, 61 FROM SYSTEM_RANGE(200, 223)");
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) SELECT X, 1 FROM SYSTEM_RANGE(200, 223)");
        BSPApplicationAddOnHandler handler = BSPApplicationAddOnHandler.getInstance();
        handler.addAddonForResource(103L);
        for (long id = 200; id <= 223; id++) {
            handler.addAddonForResource(id);
        }
        handler.addAddonForResource(101L);
        handler.addAddonForResource(102L);
        // Traced: 103 is skipped as not eligible, 200 to 223 give 24 rows and 101 makes 25; 102,
        // added last, gets no row, so the count stops at 25.
        assertEquals("25", query("SELECT COUNT(*) FROM ManagedResourceBsp"));
        assertTrue(handler.isResourceApplicableForAddon(101L));
        assertFalse(handler.isResourceApplicableForAddon(102L));
        assertFalse(handler.isResourceApplicableForAddon(103L));
    }

    @Test
    void licenceChangeRecordsWhetherTheComputersFitTheFreeEdition() throws Exception {
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, INSTALLATION_STATUS) SELECT RESOURCE_ID, 21 FROM ManagedComputer");
        LicenseListenerHandler.getInstance().invokeLicenseListeners(new LicenseEvent("F"));
        // Three computers with rows give true; after 23 more (200 to 222) there are 26, and the
        // same event sets it to false.
        assertEquals("true", SyMUtil.getSyMParameter("bsp_free_edition_computer_defined"));
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) SELECT X, 61 FROM SYSTEM_RANGE(200, 222)");
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, INSTALLATION_STATUS) SELECT X, 21 FROM SYSTEM_RANGE(200, 222)");
        LicenseListenerHandler.getInstance().invokeLicenseListeners(new LicenseEvent("F"));
        assertEquals("false", SyMUtil.getSyMParameter("bsp_free_edition_computer_defined"));
    }

    @Test
    void newCustomerGetsComplianceProfilesAddOnStatusAndAgentSettings() throws Exception {
        sql("UPDATE AddOnStatus SET STATUS = 1 WHERE CUSTOMER_ID = 1");
        Long customer = CustomerHandler.getInstance().addCustomer("Second");
        // The new customer gets 3 profile links, add-on status 1 (the value customer 1 was set to
        // first) and an agent settings file with web tracking at 0.
        assertEquals("3", query("SELECT COUNT(*) FROM ProfileToCustomerRel WHERE CUSTOMER_ID = " + customer));
        assertEquals("1", query("SELECT STATUS FROM AddOnStatus WHERE CUSTOMER_ID = " + customer));
        JSONObject settings = new JSONObject(read("client-data/customer-" + customer + "/agent/agent-settings.json"));
        assertEquals("0", settings.getJSONObject("comman_settings").getString("enable_web_tracking_bsp"));
    }

    @Test
    void freeEditionKeepsTheChosenComputersAndRefusesMoreThanTheLicence() throws Exception {
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, INSTALLATION_STATUS) VALUES (101, 21), (102, 21)");
        JSONArray tooMany = new JSONArray();
        for (long id = 1; id <= 26; id++) {
            tooMany.put(id);
        }
        // 26 ids are refused and nothing is removed; with only 101, the other computers and
        // resources are deleted, 101 is kept as the free computer at 21 and the status becomes 2.
        assertFalse(FreeEditionHandler.moveToFreeEdition(tooMany));
        assertEquals("101 102 103", query("SELECT RESOURCE_ID FROM ManagedComputer ORDER BY 1"));

        assertTrue(FreeEditionHandler.moveToFreeEdition(new JSONArray().put(101L)));
        assertEquals("101", query("SELECT RESOURCE_ID FROM ManagedComputer"));
        assertEquals("101", query("SELECT RESOURCE_ID FROM Resource"));
        assertEquals("101", query("SELECT RESOURCE_ID FROM FreeAddOnComputers"));
        assertEquals("101:21", bspRows());
        assertEquals("2", query("SELECT STATUS FROM AddOnStatus WHERE CUSTOMER_ID = 1"));
        assertEquals("1,1", SyMUtil.getSyMParameter("agent_component_settings"));
    }

    @Test
    void agentSettingsReadAndUpdateLoggingOnlyChangedValues() throws Exception {
        AgentSettingsFacade facade = new AgentSettingsFacade();
        JSONObject request = new JSONObject("{\"msg_header\":{\"resource_identifier\":{},\"filters\":{}},\"msg_body\":{"
                + "\"comman_settings\":{\"enable_web_tracking_bsp\":\"1\"},\"extension_settings\":{\"enable_bho_bsp\":\"0\"}}}");
        // The update turns web tracking on and sets enable_bho_bsp to 0; only one event, 50302, is
        // logged, so only the web tracking change counted.
        facade.updateAgentSettings(request);
        assertEquals("50302:Web history tracking enabled", query("SELECT EVENT_ID || ':' || REMARKS FROM BMPEventLog"));
        JSONObject settings = facade.getAgentSettings(new JSONObject());
        assertEquals("1", settings.getJSONObject("comman_settings").getString("enable_web_tracking_bsp"));
        // The settings read back must match the file written for customer 1; similar ignores key
        // order.
        assertTrue(settings.similar(new JSONObject(read("client-data/customer-1/agent/agent-settings.json"))));
    }

    @Test
    void addOnWrapperMapsRequestAndResponse() throws Exception {
        JSONObject request = AddOnManagementWrapper.toJSONFromRouterRequest(new JSONObject("{\"msg_header\":{\"resource_identifier\":"
                + "{\"manage_addon_id\":5,\"addon_payload_id\":7},\"filters\":{}},\"msg_body\":{\"MANAGE_ADDON_NAME\":\"n\",\"ADDON_PAYLOADS\":{\"BROWSER_TYPE\":2}}}"));
        // Request keys are renamed: manage_addon_id to profile_id, addon_payload_id to payload_id,
        // MANAGE_ADDON_NAME to PROFILE_NAME and ADDON_PAYLOADS to PAYLOADS, with PROFILE_TYPE and
        // PAYLOAD_TYPE added.
        assertTrue(new JSONObject("{\"profile_id\":5,\"payload_id\":7}").similar(request.getJSONObject("msg_header").getJSONObject("resource_identifier")));
        assertTrue(new JSONObject("{\"PROFILE_TYPE\":64025,\"PROFILE_NAME\":\"n\",\"PAYLOADS\":{\"BROWSER_TYPE\":2,\"PAYLOAD_TYPE\":64127}}")
                .similar(request.getJSONObject("msg_body")));
        JSONObject response = AddOnManagementWrapper.toJSONFromRouterResponse(new JSONObject("{\"PROFILE_ID\":5,\"PROFILE_NAME\":\"n\",\"payloads\":[]}"));
        // The response maps back the other way, with keys spelled manage_addOn_id and
        // manage_addOn_name.
        assertTrue(new JSONObject("{\"manage_addOn_id\":5,\"manage_addOn_name\":\"n\",\"addon_payloads\":[]}").similar(response));
    }
}
