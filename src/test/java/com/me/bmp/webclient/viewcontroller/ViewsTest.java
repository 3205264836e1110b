/*
 * Seeds an in-memory H2 database from a SQL script, then calls the view servlet directly with
 * proxy request and response objects, collecting the JSON body and the status the servlet sets.
 * view builds each request, col reads one column from an answer's rows, and ids does the same for
 * RESOURCE_ID; the compliance tests reuse these helpers and seed. Each test checks which ids or
 * values a view returns under its filter parameters, compared as sorted text.
 */
package com.me.bmp.webclient.viewcontroller;

import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.client.view.web.ViewServlet;
import com.adventnet.db.api.Database;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The table views J20..J34 opened through the view servlet on three computers (101, 102 managed; 103 not) and group 201. */
public class ViewsTest {

    /** A fresh database holding the schema and the seeded rows. */
    @BeforeAll
    public static void seed() throws Exception {
        // Set before Database.reset so the database it sets up is this class's own;
        // DB_CLOSE_DELAY=-1 keeps the rows while no connection is open.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:viewstest;DB_CLOSE_DELAY=-1");
        Database.reset();
        // H2's RUNSCRIPT loads the schema and the seed rows from the classpath.
        sql("RUNSCRIPT FROM 'classpath:/bmp/views-seed.sql'");
    }

    @AfterAll
    public static void restore() {
        // Cleared so later test classes do not open this database.
        System.clearProperty("bmp.db.url");
    }

    /** GET /bmp/views/name?k=v&amp;... through the servlet as the signed-in admin (the host binds the user); the answer with "status" added. */
    public static JSONObject view(String name, String... params) throws Exception {
        // params is read as name and value pairs; an odd count fails on params[i + 1], and a
        // repeated name keeps its last value.
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        // The request answers only for the method, path, parameters and protocol; any other call
        // returns null, and a call whose return type is primitive would fail when unboxing that
        // null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ViewsTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (o, m, a) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getPathInfo") ? "/" + name
                        : m.getName().equals("getParameter") ? p.get(a[0]) : m.getName().equals("getProtocol") ? "HTTP/1.1" : null);
        StringWriter body = new StringWriter();
        // A one-element array lets the lambda store into it; 200 stays when the servlet never
        // calls setStatus.
        int[] status = {200};
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(ViewsTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (o, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        status[0] = (Integer) a[0];
                    }
                    // Each getWriter call gets a new auto-flushing writer over the same body, so
                    // every write ends up in it.
                    return m.getName().equals("getWriter") ? new PrintWriter(body, true) : null;
                });
        // The credential is cleared in finally so that a failing view does not leave the admin
        // signed in for the next call.
        ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential("admin", "-", null, 1L);
        try {
            new ViewServlet().service(req, resp);
        } finally {
            ApiFactoryProvider.getAuthUtilAccessAPI().clearUserCredential();
        }
        // The body must be a JSON object or the parse throws; a status key already in the body is
        // overwritten.
        return new JSONObject(body.toString()).put("status", status[0]);
    }

    /** The values of one column, sorted as text. */
    public static String col(JSONObject res, String label) {
        List<String> out = new ArrayList<>();
        JSONArray rows = res.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            // opt gives null for a row without the column, and that null is kept as the text
            // "null".
            out.add(String.valueOf(rows.getJSONObject(i).opt(label)));
        }
        // Values are sorted as strings, so 100 comes before 50 and 1000 before 305.
        out.sort(null);
        return out.toString();
    }

    public static String ids(String name, String... params) throws Exception {
        // The RESOURCE_ID of every row of the view, sorted as text.
        return col(view(name, params), "RESOURCE_ID");
    }

    @Test
    void computerInventoryCountsAndFilters() throws Exception {
        JSONObject res = view("BSPComputerInventory");
        assertEquals("[101, 102]", col(res, "RESOURCE_ID"));
        // 101 has one of each item and 102 has two.
        assertEquals("[1, 2]", col(res, "BrowserTable.BROWSERCOUNT"));
        assertEquals("[1, 2]", col(res, "PluginTable.PLUGINCOUNT"));
        assertEquals("[1, 2]", col(res, "ExtensionTable.EXTENSIONCOUNT"));
        assertEquals("[101]", ids("BSPComputerInventory", "Domain", "CORP"));
        assertEquals("[102]", ids("BSPComputerInventory", "computerhealth", "compliance102"));
        // The plain value 'compliance' matches no computer.
        assertEquals("[]", ids("BSPComputerInventory", "computerhealth", "compliance"));
        assertEquals("[101]", ids("BSPComputerInventory", "computerhealth", "noncompliant", "computerscore", "secure101"));
    }

    @Test
    void computerComplianceStatus() throws Exception {
        String v = "browser-compliance-computer-status";
        JSONObject res = view(v);
        assertEquals("[101, 102]", col(res, "RESOURCE_ID"));
        // In text order: 101 scores 100 and 102 scores 50.
        assertEquals("[100, 50]", col(res, "SCORE"));
        assertEquals("[101]", ids(v, "computerhealth", "compliant"));
        assertEquals("[102]", ids("ComputerInstalledDetails", "computerscore", "vulnerable", "policy_id", "305"));
        assertEquals("[101]", ids(v, "Domain", "CORP"));
        assertEquals("[]", ids(v, "computerhealth", "noncompliant", "browser_id", "1"));
        assertEquals("[102]", ids(v, "computerhealth", "noncompliant", "nonComplianceCategory", "vulnerable"));
        // A Domain value containing quotes makes the servlet answer with status 500.
        assertEquals(500, view(v, "Domain", "x' or '1'='1").getInt("status"));
    }

    @Test
    void scanStatusFilters() throws Exception {
        assertEquals("[101, 102]", ids("BSPInvScanStatus"));
        assertEquals("[102]", ids("BSPInvScanStatus", "scanstatus", "Scan failed"));
        assertEquals("[101]", ids("BSPInvScanStatus", "Domain", "corp"));
        // 30 and 0-30 select different computers; a value that is not a number, like "soon" below,
        // leaves both computers in the list.
        assertEquals("[102]", ids("BSPInvScanStatus", "not_contacted_computers", "30"));
        assertEquals("[101]", ids("BSPInvScanStatus", "not_contacted_computers", "0-30"));
        assertEquals("[101]", ids("BSPInvScanStatus", "not_scanned_computers", "30"));
        assertEquals("[101, 102]", ids("BSPInvScanStatus", "not_contacted_computers", "soon"));
    }

    @Test
    void webDomainsAndHistory() throws Exception {
        JSONObject res = view("BSPWebDomains");
        assertEquals("[a.test, b.test]", col(res, "WEB_DOMAIN_NAME"));
        // a.test has Flash; b.test has no plugin, so opt reads null.
        assertEquals("[Flash, null]", col(res, "PLUGINS"));
        assertEquals("[Internet, Local intranet]", col(res, "ZONE_NAME"));
        assertEquals("[b.test]", col(view("BSPWebDomains", "resource_id", "102"), "WEB_DOMAIN_NAME"));
        assertEquals("[a.test, b.test]", col(view("BSPWebHistory"), "WEB_DOMAIN_NAME"));
        assertEquals("[a.test]", col(view("BSPWebHistory", "resource_id", "101"), "WEB_DOMAIN_NAME"));
        // A resource_id that is not a number does not narrow the list.
        assertEquals("[a.test, b.test]", col(view("BSPWebHistory", "resource_id", "1 or 1=1"), "WEB_DOMAIN_NAME"));
    }

    @Test
    void extensionInventory() throws Exception {
        // 103 is listed here even though it is not managed, and 101 has two extensions.
        assertEquals("[101, 101, 102, 103]", ids("BSPExtensionInventory"));
        assertEquals("[101, 103]", ids("BSPExtensionInventory", "browser_type", "1"));
        assertEquals("[101]", ids("BSPInstalledextensions", "browser_type", "1"));
        assertEquals("[AdBlock]", col(view("BSPExtensionInventory", "resource_id", "101", "individual_extensions_type", "1"), "EXTENSION_NAME"));
    }

    @Test
    void installedComputersAndNotIn() throws Exception {
        assertEquals("[101]", ids("BSPExtensionInstalledComputers", "names", "AdBlock"));
        // not_in gives the computers that do not have the named extension.
        assertEquals("[102]", ids("BSPExtensionInstalledComputers", "names", "AdBlock", "search_type", "not_in"));
        assertEquals("[102]", ids("BSPPluginInstalledComputers", "names", "Java"));
        assertEquals("[101]", ids("BSPPluginInstalledComputers", "names", "Java", "search_type", "not_in"));
    }

    @Test
    void browserPluginsCounts() throws Exception {
        JSONObject res = view("BSPBrowserPlugins");
        assertEquals("[21, 22]", col(res, "PLUGIN_ID"));
        assertEquals("[1, 1]", col(res, "SIGNEDCOUNT"));
        assertEquals("[0, 1]", col(res, "UNSIGNEDPLUGINCOUNT"));
        // plugin_type can carry a plugin id in front of the signed state.
        assertEquals("[22]", col(view("BSPBrowserPlugins", "plugin_type", "22,signed"), "PLUGIN_ID"));
        assertEquals("[]", col(view("BSPBrowserPlugins", "plugin_type", "unsigned"), "PLUGIN_ID"));
        assertEquals("[22]", col(view("BSPBrowserPlugins", "obsolete_plugin_type", "obsolete"), "PLUGIN_ID"));
    }

    @Test
    void managedComputers() throws Exception {
        assertEquals("[101, 102]", ids("BSPManagedComputers"));
        // Unlike the managed view above, this one also lists 103.
        assertEquals("[101, 102, 103]", ids("BSPSoMManagedComputers"));
    }

    @Test
    void computerAndGroupSummaries() throws Exception {
        JSONObject res = view("BSPProfileManagedComputers");
        assertEquals("[101, 102]", col(res, "RESOURCE_ID"));
        // 102 has no group count and no extension count, so both read as null.
        assertEquals("[1, null]", col(res, "AssociatedGroup.ASSOCIATEDGROUPCOUNT"));
        assertEquals("[1, 1]", col(res, "ProfileTable.PROFILECOUNT"));
        assertEquals("[1, null]", col(res, "ExtensionTable.EXTENSIONCOUNT"));
        res = view("BSPGroupSummary");
        assertEquals("[201]", col(res, "RESOURCE_ID"));
        assertEquals("[1]", col(res, "AssociatedGroup.ASSOCIATEDGROUPCOUNT"));
        assertEquals("[1]", col(res, "ProfileTable.PROFILECOUNT"));
        assertEquals("[1]", col(res, "ExtensionTable.EXTENSIONCOUNT"));
    }

    @Test
    void profileAssociations() throws Exception {
        assertEquals("[101, 102]", ids("BSPProfilecomputerassociate", "PROFILE_ID", "301"));
        assertEquals("[102]", ids("BSPProfilecomputerassociate", "PROFILE_ID", "301", "individual_profile_computer_status", "Failed"));
        assertEquals("[101]", ids("BSPExtensioncomputerdistribute", "PROFILE_ID", "302"));
        assertEquals("[201]", ids("BSPGroupsassociatedwithprofile", "PROFILE_ID", "301"));
        assertEquals("[]", ids("groupsassociatedwithextension", "PROFILE_ID", "301", "individual_profile_group_status", "Failed"));
        // without a PROFILE_ID the extension views still filter (profile id null, customer): no rows
        assertEquals("[]", ids("BSPExtensioncomputerdistribute"));
        assertEquals("[]", ids("groupsassociatedwithextension"));
    }

    @Test
    void profileLists() throws Exception {
        JSONObject res = view("BSPProfileListView");
        assertEquals("[301]", col(res, "PROFILE_ID"));
        assertEquals("[2]", col(res, "COMPUTER_COUNT"));
        assertEquals("[303]", col(view("BSPProfileTrashListView", "trash", "true", "PROFILE_REPORT_TYPE", "browserrouter"), "PROFILE_ID"));
        assertEquals("[]", col(view("BSPProfileListView", "profile_status", "Draft"), "PROFILE_ID"));
        assertEquals("[304]", col(view("BSPAddonlist"), "PROFILE_ID"));
        assertEquals("[302]", col(view("BSPExtensionlist"), "PROFILE_ID"));
        // A browser_type with no matching list gives no rows.
        assertEquals("[]", col(view("BSPExtensionlist", "browser_type", "64021"), "PROFILE_ID"));
        // Text order puts 1000 before 305.
        assertEquals("[1000, 305]", col(view("BSPCompliancelist"), "PROFILE_ID"));
    }

    @Test
    void scheduledReportsOfThisApplication() throws Exception {
        // Only the scheduled report of this application is listed.
        assertEquals("[rep-bsp]", col(view("BSPScheduledReports"), "TASKNAME"));
    }

    /** Base rules: search and sort ANDed onto the controller's criteria, paging with the total, SQL-view search, unknown view. */
    @Test
    void searchAndSort() throws Exception {
        // Searching Resource.NAME for this value finds only 102.
        assertEquals("[102]", ids("BSPManagedComputers", "searchColumn", "Resource.NAME", "searchValue", "TWO"));
        // With names sorted in descending order, limit 1 keeps the first row, which is 102.
        assertEquals("[102]", ids("BSPProfileManagedComputers", "sortColumn", "NAME", "sortOrder", "desc", "limit", "1"));
    }
}
