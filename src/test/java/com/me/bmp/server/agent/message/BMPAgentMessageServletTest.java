/*
 * Drives BMPAgentMessageServlet.doPost with agent JSON messages built by the static helpers, then
 * checks the stored rows through TestSql query and sql. post hands the servlet proxy request and
 * response objects and returns whatever the servlet wrote as a string. message registers the
 * resource, assetScan builds a full scan around it, and SCAN_TABLES with assertScanRows gives the
 * row counts one such scan must leave. Each test uses its own resource id, and the ids derived
 * from it ("G" + id, "E" + id), so the counts are not disturbed by the rows that other tests store
 * in the same database.
 */
package com.me.bmp.server.agent.message;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Agent messages posted to the servlet as the agent sends them: the JSON in the form parameter.
 */
public class BMPAgentMessageServletTest {

    /**
     * Builds the request and response as dynamic proxies rather than mock objects, then returns
     * the reply body; an empty string means the servlet wrote nothing.
     */
    public static String post(JSONObject message) throws Exception {
        StringWriter body = new StringWriter();
        // The handler ignores the parameter name, so every getParameter call, whatever it asks
        // for, gets the whole message as JSON text; all other request methods answer null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass0(), new Class[]{HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getParameter") ? message.toString() : null);
        // Every getWriter call gets a new PrintWriter over the same StringWriter, so everything
        // written through any of them ends up in body.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass0(), new Class[]{HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(body, true) : null);
        new BMPAgentMessageServlet().doPost(request, response);
        return body.toString();
    }

    /**
     * The test's own class loader is used to define both proxy classes, so that they can see the
     * servlet interfaces.
     */
    static ClassLoader getClass0() {
        return BMPAgentMessageServletTest.class.getClassLoader();
    }

    /**
     * The table and condition are pasted into the SQL text as they are, so table may also be a
     * join, as some tests below pass.
     */
    static String count(String table, String where) throws Exception {
        return query("SELECT COUNT(*) FROM " + table + " WHERE " + where);
    }

    /** A managed computer of customer 1, as the agent's installation registers it. */
    static JSONObject message(String type, long resourceId) throws Exception {
        // MERGE inserts the row or updates the existing one, so a test may build several messages
        // for the same resource without a key clash.
        sql("MERGE INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (" + resourceId + ", 'pc', 1)");
        // The message type sits inside the nested Message object, while RESOURCE_ID and UserName
        // are top-level fields.
        return new JSONObject().put("Message", new JSONObject().put("MessageType", type)).put("RESOURCE_ID", resourceId).put("UserName", "alice");
    }

    /**
     * One browser entry with one plugin whose MIME type is "application/x-" + guid, one visited
     * domain with 2 visits, and one content and one privacy setting. The given extension is its
     * only extension.
     */
    static JSONObject browser(String name, String version, String guid, JSONObject extension) {
        JSONObject plugin = new JSONObject().put("GUID", guid).put("FileVersion", "32.0.1").put("GuidName", "Sample")
                .put("Signature", "Signed").put("MimeType", new JSONArray().put("application/x-" + guid));
        JSONObject settings = new JSONObject().put("ContentSettings", new JSONObject().put("Cookies", 0))
                .put("PrivacySettings", new JSONObject().put("SafeBrowsing", 1));
        JSONArray domains = new JSONArray().put(new JSONObject().put("Domain", "www.example.net").put("No_of_Visits", 2));
        return new JSONObject().put("ApplicationName", name).put("ProductVersion", version).put("AccessTime", 5).put("Domains", domains)
                .put("Plugins", new JSONArray().put(plugin)).put("Extensions", new JSONArray().put(extension)).put("Settings", settings);
    }

    /**
     * permissions becomes the JSON array of Permissions, so the number of arguments is the number
     * of permission rows the extension brings.
     */
    static JSONObject extension(String id, String version, String... permissions) {
        return new JSONObject().put("Id", id).put("ExtensionName", "Ext " + id).put("Description", "d").put("Version", version)
                .put("Permissions", new JSONArray(permissions));
    }

    /**
     * Two browsers share the one plugin guid but carry different extensions: chrome.exe has
     * extensionId at extensionVersion with tabs and storage, and firefox.exe has extensionId +
     * "-ff" at 1.0 with tabs only. That makes 3 permissions per resource in all.
     */
    static JSONObject assetScan(long res, String guid, String extensionId, String extensionVersion) throws Exception {
        JSONObject inventory = new JSONObject().put("DefaultBrowser", "Google Chrome").put("Browser", new JSONArray()
                .put(browser("chrome.exe", "120.0.1", guid, extension(extensionId, extensionVersion, "tabs", "storage")))
                .put(browser("firefox.exe", "115.2", guid, extension(extensionId + "-ff", "1.0", "tabs"))));
        JSONObject security = new JSONObject();
        // Each of the six security categories gets one zone-3 entry, but SCAN_TABLES checks only
        // the ActiveX and Scripting tables.
        for (String category : new String[]{"ActiveX", "Miscellaneous", "Downloads", "UserAuthentication", "Scripting", "DotNETFramework"}) {
            security.put(category, new JSONArray().put(new JSONObject().put("Zone", 3).put("Setting", "1200").put("Value", 0)));
        }
        return message("AssetScan", res).put("FullName", "Alice").put("BrowserInventory", inventory)
                .put("Inetcpl", new JSONObject().put("Security", security));
    }

    /**
     * Each row holds a table, a condition with %d for the resource id, and the count one assetScan
     * leaves. "%%" formats to a literal %, so ID LIKE 'E4101%' matches both E4101 and E4101-ff.
     * That is why ExtensionGroups expects 2 and DetectedExtensionPermission expects 3 (2 + 1). One
     * shared plugin gives 1 ResourceToPluginRel row but 2 browser links.
     */
    static final String[][] SCAN_TABLES = {
        {"UsersInComputer", "MANAGED_RESOURCE_ID = %d", "1"},
        {"ResourceToWebDomains", "MANAGED_RESOURCE_ID = %d", "2"},
        {"ResourceToBrowserRel", "MANAGED_RESOURCE_ID = %d", "2"},
        {"ResourceToPluginRel", "MANAGED_RESOURCE_ID = %d", "1"},
        {"ResourceToBrowserPluginRel", "RES_BROWSER_ID IN (SELECT RES_BROWSER_ID FROM ResourceToBrowserRel WHERE MANAGED_RESOURCE_ID = %d)", "2"},
        {"ResourceToBrowserPluginMimeRel", "RES_TO_BROWS_PLUGIN_REL_ID IN (SELECT RES_TO_BROWS_PLUGIN_REL_ID FROM ResourceToBrowserPluginRel r JOIN ResourceToBrowserRel b ON r.RES_BROWSER_ID = b.RES_BROWSER_ID WHERE b.MANAGED_RESOURCE_ID = %d)", "2"},
        {"PluginGroups", "CLS_ID = 'G%d'", "1"},
        {"PluginVersionGroups", "PLUGIN_GROUP_ID IN (SELECT PLUGIN_GROUP_ID FROM PluginGroups WHERE CLS_ID = 'G%d')", "1"},
        {"PluginDetails", "PLUGIN_VERSION_GROUP_ID IN (SELECT PLUGIN_VERSION_GROUP_ID FROM PluginVersionGroups v JOIN PluginGroups g ON v.PLUGIN_GROUP_ID = g.PLUGIN_GROUP_ID WHERE CLS_ID = 'G%d')", "1"},
        {"PluginToMimeType", "MIME_TYPE = 'application/x-G%d'", "1"},
        {"BrowserPluginRel", "INSTALLED_PLUGIN_ID IN (SELECT INSTALLED_PLUGIN_ID FROM ResourceToPluginRel WHERE MANAGED_RESOURCE_ID = %d)", "2"},
        {"ExtensionGroups", "ID LIKE 'E%d%%'", "2"},
        {"ExtensionDetails", "ID LIKE 'E%d%%'", "2"},
        {"ResourceToExtensions", "MANAGED_RESOURCE_ID = %d", "2"},
        {"InstalledExtensionDetailsInResource", "RES_TO_EXTN_ID IN (SELECT RES_TO_EXTN_ID FROM ResourceToExtensions WHERE MANAGED_RESOURCE_ID = %d)", "2"},
        {"DetectedExtensionPermission", "EXTENSION_GROUP_ID IN (SELECT EXTENSION_GROUP_ID FROM ExtensionGroups WHERE ID LIKE 'E%d%%')", "3"},
        {"InstalledExtensionPermissionsInResource", "RES_TO_EXTN_ID IN (SELECT RES_TO_EXTN_ID FROM ResourceToExtensions WHERE MANAGED_RESOURCE_ID = %d)", "3"},
        {"InvChromeContentRestrict", "MANAGED_RESOURCE_ID = %d", "2"},
        {"InvChromePrivacyRestrict", "MANAGED_RESOURCE_ID = %d", "2"},
        {"DefaultBrowserInResource", "MANAGED_RESOURCE_ID = %d AND BROWSER_ID = 1", "1"},
        {"IEActiveXZone", "COMPUTER_USER_ID IN (SELECT COMPUTER_USER_ID FROM UsersInComputer WHERE MANAGED_RESOURCE_ID = %d)", "1"},
        {"IEScriptingZone", "COMPUTER_USER_ID IN (SELECT COMPUTER_USER_ID FROM UsersInComputer WHERE MANAGED_RESOURCE_ID = %d)", "1"},
    };

    /**
     * The table name is passed as the assertion message, so a failure names the table whose count
     * is wrong.
     */
    static void assertScanRows(long res) throws Exception {
        for (String[] t : SCAN_TABLES) {
            assertEquals(t[2], count(t[0], String.format(t[1], res)), t[0]);
        }
        // After a scan holding both Inetcpl and BrowserInventory the status is 1536. As the
        // section test below shows, that is 1024 for Inetcpl plus 512 for browsers.
        assertEquals("1536", query("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = " + res));
        // No detail row may point at a ResourceToExtensions row that no longer exists, so replaced
        // resource rows must not leave their details behind.
        assertEquals("0", count("InstalledExtensionDetailsInResource", "RES_TO_EXTN_ID NOT IN (SELECT RES_TO_EXTN_ID FROM ResourceToExtensions)"));
    }

    @Test
    void assetScanStoresEveryTableAndRepeatingItAddsNoDuplicates() throws Exception {
        long res = 4101;
        // The servlet answers a scan with a JSON reply whose methodName is updateInventoryData.
        String reply = post(assetScan(res, "G" + res, "E" + res, "1.0"));
        assertEquals("updateInventoryData", new JSONObject(reply).getString("methodName"));
        assertScanRows(res);
        // The same scan sent a second time, with only FullName changed, must leave every count as
        // it was. Repeated items are matched and updated, and the user's name is overwritten.
        post(assetScan(res, "G" + res, "E" + res, "1.0").put("FullName", "Alice B"));
        assertScanRows(res);
        assertEquals("Alice B", query("SELECT FULL_NAME FROM UsersInComputer WHERE MANAGED_RESOURCE_ID = " + res));
    }

    @Test
    void failingSectionRollsBackAndRecordsFailedStatus() throws Exception {
        long res = 4102;
        post(assetScan(res, "G" + res, "E" + res, "1.0"));
        JSONObject failing = assetScan(res, "G" + res, "E" + res, "1.0");
        // Renaming the second browser to nosuch.exe makes the browser section fail. The scan
        // status drops to 0, and the two browser and extension rows of the first scan are still
        // there, so the failed section's changes are rolled back.
        failing.getJSONObject("BrowserInventory").getJSONArray("Browser").getJSONObject(1).put("ApplicationName", "nosuch.exe");
        post(failing);
        assertEquals("0", query("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = " + res));
        assertEquals("2", count("ResourceToBrowserRel", "MANAGED_RESOURCE_ID = " + res));
        assertEquals("2", count("ResourceToExtensions", "MANAGED_RESOURCE_ID = " + res));
    }

    @Test
    void scanStatusAddsTheSectionsAcrossScans() throws Exception {
        long res = 4103;
        JSONObject inetcpl = assetScan(res, "G" + res, "E" + res, "1.0");
        // Without BrowserInventory only the Inetcpl section is stored, giving status 1024.
        inetcpl.remove("BrowserInventory");
        post(inetcpl);
        assertEquals("1024", query("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = " + res));
        JSONObject browsers = assetScan(res, "G" + res, "E" + res, "1.0");
        browsers.remove("Inetcpl");
        // A browsers-only scan after the Inetcpl-only one gives 1536. The status therefore
        // combines the sections of both scans instead of holding only the latest.
        post(browsers);
        assertEquals("1536", query("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = " + res));
        // A scan with neither section resets the status to 0.
        post(message("AssetScan", res));
        assertEquals("0", query("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = " + res));
    }

    @Test
    void newExtensionVersionJoinsItsGroupAndReplacesTheResourceRow() throws Exception {
        long res = 4104;
        post(assetScan(res, "G" + res, "E" + res, "1.0"));
        // Version 2.0 of E4104 adds a second ExtensionDetails row under the existing group, so
        // there are still 2 groups, counting E4104-ff. The chrome resource row now points at the
        // 2.0 details instead of being added beside the 1.0 row, so there are still 2 resource
        // rows.
        post(assetScan(res, "G" + res, "E" + res, "2.0"));
        assertEquals("2", count("ExtensionGroups", "ID LIKE 'E" + res + "%'"));
        assertEquals("2", count("ExtensionDetails", "ID = 'E" + res + "'"));
        assertEquals("2", count("ResourceToExtensions", "MANAGED_RESOURCE_ID = " + res));
        assertEquals("1", count("ResourceToExtensions r JOIN ExtensionDetails d ON r.EXTENSION_ID = d.EXTENSION_ID",
                "r.MANAGED_RESOURCE_ID = " + res + " AND d.VERSION = '2.0'"));
    }

    /** J03: a new major version on one computer, then a new minor version of it on another (one class id). */
    @Test
    void upgradedPluginStoresItsReportedVersion() throws Exception {
        // Joins each installed plugin of the resource to its version group, giving "major minor"
        // per plugin. There is one plugin per resource here, since both browsers share the guid.
        String sql = "SELECT GROUP_CONCAT(v.MAJOR_PLUGIN_VERSION || ' ' || d.MINOR_PLUGIN_VERSION) FROM ResourceToPluginRel r JOIN PluginDetails d"
                + " ON r.INSTALLED_PLUGIN_ID = d.PLUGIN_ID JOIN PluginVersionGroups v ON d.PLUGIN_VERSION_GROUP_ID = v.PLUGIN_VERSION_GROUP_ID WHERE r.MANAGED_RESOURCE_ID = ";
        // All three scans report class id G4108: resource 4108 at 8.0.3910, then at 17.0.1, then
        // resource 4109 at 17.0.2. The expected value is the first dot part followed by the full
        // version, for example "8 8.0.3910", then "17 17.0.1".
        for (String[] scan : new String[][]{{"4108", "8.0.3910"}, {"4108", "17.0.1"}, {"4109", "17.0.2"}}) {
            // Extension ids follow the resource, so each computer keeps its own extension rows
            // while the plugin id is shared.
            JSONObject message = assetScan(Long.parseLong(scan[0]), "G4108", "E" + scan[0], "1.0");
            for (Object browser : message.getJSONObject("BrowserInventory").getJSONArray("Browser")) {
                ((JSONObject) browser).getJSONArray("Plugins").getJSONObject(0).put("FileVersion", scan[1]);
            }
            post(message);
            assertEquals(scan[1].split("\\.")[0] + " " + scan[1], query(sql + scan[0]));
        }
    }

    /** J03: two new plugins of one scan that report the same MIME type each link their own MIME row. */
    @Test
    void pluginsSharingAMimeTypeLinkTheirOwnMimeRows() throws Exception {
        long res = 4110;
        JSONObject message = assetScan(res, "G" + res, "E" + res, "1.0");
        JSONArray plugins = message.getJSONObject("BrowserInventory").getJSONArray("Browser").getJSONObject(0).getJSONArray("Plugins");
        // The copy keeps the MIME type application/x-G4110 but takes class id H4110. Chrome then
        // has two new plugins reporting one MIME type.
        plugins.put(new JSONObject(plugins.getJSONObject(0).toString()).put("GUID", "H" + res));
        post(message);
        // Three MIME links must belong to a MIME row of the same installed plugin: chrome's G4110
        // and H4110, plus firefox's G4110.
        assertEquals("3", count("ResourceToBrowserPluginMimeRel m JOIN ResourceToBrowserPluginRel r ON m.RES_TO_BROWS_PLUGIN_REL_ID = r.RES_TO_BROWS_PLUGIN_REL_ID"
                + " JOIN ResourceToPluginRel p ON r.RESOURCE_PLUGIN_REL_ID = p.RESOURCE_PLUGIN_REL_ID JOIN PluginToMimeType t ON m.MIME_ID = t.PLUGIN_MIME_TYPE_ID",
                "p.MANAGED_RESOURCE_ID = " + res + " AND t.INSTALLED_PLUGIN_ID = p.INSTALLED_PLUGIN_ID"));
    }

    @Test
    void userActivityStoresDomainsAndDownloadsAndAddsVisits() throws Exception {
        long res = 4105;
        // The same activity is sent twice. Only the completed download's endTime changes, from 2
        // to 3.
        for (int i = 0; i < 2; i++) {
            JSONObject download = new JSONObject().put("id", 7).put("fileHash", "h" + res).put("fileSize", 10).put("mime", "application/zip")
                    .put("finalUrl", "https://www.example.com/files/a.zip").put("referrer", "").put("filename", "C:\\Users\\a\\a.zip")
                    .put("startTime", 1).put("endTime", 2 + i).put("state", "complete");
            JSONObject domain = new JSONObject().put("Domain", "www.example.com").put("No_of_Visits", 3).put("lastVisitTime", 100).put("zone", 3);
            // an error type that ErrorCode does not name is stored as no error code
            JSONObject failed = new JSONObject().put("id", 8).put("finalUrl", "https://www.example.com/b.zip").put("referrer", "")
                    .put("filename", "b.zip").put("startTime", 1).put("endTime", 2).put("error_type", "NEW_ERROR");
            // Both downloads and the domain are reported under browser type 1.
            post(message("UserActivity", res).put("BrowserHistory", new JSONArray().put(new JSONObject().put("BrowserType", 1)
                    .put("Domains", new JSONArray().put(domain)).put("Downloads", new JSONArray().put(download).put(failed)))));
        }
        assertEquals("1", count("DownloadsInfo", "MANAGED_RESOURCE_ID = " + res + " AND FILE_NAME = 'b.zip' AND ERROR_TYPE IS NULL"));
        // Visits add across messages into one domain row: 3 + 3 = 6.
        assertEquals("6", query("SELECT SUM(NO_OF_VISITS) FROM ResourceToWebDomains WHERE MANAGED_RESOURCE_ID = " + res));
        assertEquals("1", count("ResourceToWebDomains", "MANAGED_RESOURCE_ID = " + res));
        // The second message updates download id 7 in place, giving END_TIME 3, and state
        // "complete" is stored as status code 1.
        assertEquals("1", count("DownloadsInfo", "MANAGED_RESOURCE_ID = " + res + " AND FILE_NAME = 'a.zip' AND END_TIME = 3 AND STATUS_CODE = 1"));
        // Both messages report the same file hash, which is stored only once.
        assertEquals("1", count("FileInfo", "FILE_HASH = 'h" + res + "'"));
    }

    @Test
    void disableExtensionMarksOnlyThatExtension() throws Exception {
        long res = 4106;
        post(assetScan(res, "G" + res, "E" + res, "1.0"));
        // The disable request names only the chrome extension, E4106, with browser type 1.
        post(message("DisableExtension", res).put("Extensions", new JSONArray().put(new JSONObject().put("Id", "E" + res).put("BrowserType", 1))));
        String sql = "SELECT d.STATUS FROM InstalledExtensionDetailsInResource d JOIN ResourceToExtensions r ON d.RES_TO_EXTN_ID = r.RES_TO_EXTN_ID"
                + " JOIN ExtensionDetails e ON r.EXTENSION_ID = e.EXTENSION_ID WHERE r.MANAGED_RESOURCE_ID = " + res + " AND e.ID = ";
        assertEquals("Disabled", query(sql + "'E" + res + "'"));
        // The firefox extension E4106-ff has the same prefix but must not be disabled. Its status
        // may be anything except Disabled.
        assertNotEquals("Disabled", query(sql + "'E" + res + "-ff'"));
    }

    @Test
    void unknownMessageTypeAnswersEmptyAndStoresNothing() throws Exception {
        long res = 4107;
        // The message carries a BrowserInventory, yet an unknown type gets an empty reply and
        // stores no user or scan-status rows.
        assertEquals("", post(message("Unknown", res).put("BrowserInventory", new JSONObject())));
        assertEquals("0", count("UsersInComputer", "MANAGED_RESOURCE_ID = " + res));
        assertEquals("0", count("BSPInvClientScanStatus", "RESOURCE_ID = " + res));
    }
}
