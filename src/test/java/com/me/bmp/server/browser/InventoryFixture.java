/*
 * Builds a shared inventory in a named in-memory H2 database for the facade tests. load points the
 * database URL property at that database and inserts the registered computers. It then posts one
 * asset-scan message per computer through the agent servlet test helper, and finally inserts rows
 * that scans do not write. load must run before the query helpers, and unload clears the URL
 * property afterwards. values and storeIds read back the first column of a query as sorted text,
 * and request builds the header JSON the facades receive.
 */
package com.me.bmp.server.browser;

import static com.me.bmp.TestSql.sql;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.server.agent.message.BMPAgentMessageServletTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two managed computers (1001, 1002) and an unmanaged one (1003) of customer 1, registered as the
 * agent installation does, then scanned through the agent servlet; plus the rows no scan writes:
 * plugin patch status, the default compliance profile's rules and rule results.
 */
public final class InventoryFixture {

    /**
     * Executed in load before any scan, so every RESOURCE_ID named in a scan message already has
     * its Resource, ManagedComputer and ManagedResourceBsp rows.
     */
    private static final String[] REGISTERED = {
        "INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (1001, 'pc1', 1), (1002, 'pc2', 1), (1003, 'pc3', 1)",
        "INSERT INTO ManagedComputer VALUES (1001, 61), (1002, 61), (1003, 60)",
        "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID) VALUES (1001), (1002), (1003)",
    };

    /**
     * Executed after the scans because the UPDATE rewrites DETECTED_TIME on the ExtensionDetails
     * rows the scans created: aaa 1000, bbb 2000, ccc 3000 and any other id, here ddd, 4000. Rule
     * results exist for rules 4 to 6 on 1001 and rules 4 and 5 on 1002; the last value is the
     * stored result for that rule.
     */
    private static final String[] NOT_SCANNED = {
        "UPDATE ExtensionDetails SET DETECTED_TIME = CASE ID WHEN 'aaa' THEN 1000 WHEN 'bbb' THEN 2000 WHEN 'ccc' THEN 3000 ELSE 4000 END",
        "INSERT INTO Components VALUES (90, '{A}'), (91, '{B}')",
        "INSERT INTO ResourceToComponents VALUES (1001, 90, 101), (1002, 91, 102)",
        "INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE) VALUES (900, 'Default Compliance Profile', 64500)",
        "INSERT INTO ProfileToCustomerRel VALUES (900, 1)",
        "INSERT INTO ComplianceToProfileRel VALUES (1, 900)",
        "INSERT INTO ComplianceToRules SELECT 1, RULE_ID FROM ComplianceRules WHERE RULE_TYPE = 200",
        "INSERT INTO ResourceToComplianceRules VALUES (1001, 1, 4, 0), (1001, 1, 5, 1), (1001, 1, 6, 0), (1002, 1, 4, 1), (1002, 1, 5, 0)",
    };

    private InventoryFixture() {
    }

    /**
     * Description and version are fixed; the permission names become a JSON array in the order
     * given.
     */
    private static JSONObject extension(String id, String name, String installType, String... permissions) {
        return new JSONObject().put("Id", id).put("ExtensionName", name).put("Description", "d").put("Version", "1.0")
                .put("InstallType", installType).put("Permissions", new JSONArray(permissions));
    }

    private static JSONObject browser(String name, String version, JSONArray plugins, JSONObject... extensions) {
        return new JSONObject().put("ApplicationName", name).put("ProductVersion", version).put("Plugins", plugins)
                .put("Extensions", new JSONArray(extensions));
    }

    /**
     * Returns a one-element array; the display name is derived from the GUID, e.g. {A} gives
     * "Plugin {A}".
     */
    private static JSONArray plugin(String guid, String signature) {
        return new JSONArray().put(new JSONObject().put("GUID", guid).put("FileVersion", "32.0.1").put("GuidName", "Plugin " + guid).put("Signature", signature));
    }

    /**
     * Wraps the given browsers in an AssetScan message for one resource, naming Chrome as the
     * default browser, and posts it through the servlet test helper.
     */
    private static void scan(long resourceId, JSONObject... browsers) throws Exception {
        JSONObject message = new JSONObject().put("Message", new JSONObject().put("MessageType", "AssetScan")).put("RESOURCE_ID", resourceId)
                .put("UserName", "user").put("BrowserInventory", new JSONObject().put("Browser", new JSONArray(browsers)).put("DefaultBrowser", "Chrome"));
        BMPAgentMessageServletTest.post(message);
    }

    public static void load(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its last connection closes, so
        // data loaded here survives until the JVM exits. The name keeps each test class in a
        // database of its own.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        sql(REGISTERED);
        // The same aaa object is reported by both 1001 and 1002, so its store id appears on two
        // managed computers.
        JSONObject aaa = extension("aaa", "Clipper", "normal", "webRequest", "clipboardRead");
        // 1001 reports Chrome with unsigned plugin {A}, aaa and an admin-installed bbb, plus
        // Firefox with ddd. 1002 reports Chrome with signed plugin {B}, aaa, a normally installed
        // bbb and a sideloaded ccc. The unmanaged 1003 reports only ccc.
        scan(1001, browser("chrome.exe", "120.0.1", plugin("{A}", "Unsigned"), aaa, extension("bbb", "Native", "admin", "nativeMessaging")),
                browser("firefox.exe", "115.2", new JSONArray(), extension("ddd", "Fox", "normal", "proxy")));
        scan(1002, browser("chrome.exe", "119.0.5", plugin("{B}", "Signed"), aaa, extension("bbb", "Native", "normal", "nativeMessaging"),
                extension("ccc", "Side", "sideload", "tabs")));
        scan(1003, browser("chrome.exe", "120.0.1", new JSONArray(), extension("ccc", "Side", "sideload", "tabs")));
        sql(NOT_SCANNED);
    }

    public static void unload() {
        System.clearProperty("bmp.db.url");
    }

    /** The values of the first column, sorted, as text. */
    public static String values(String sql) throws Exception {
        // TreeSet sorts the values and drops duplicates; an empty result gives "[]", and mixed
        // value types that cannot be compared would throw ClassCastException.
        TreeSet<Object> values = new TreeSet<Object>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values.toString();
    }

    /** The store ids of these extension ids. */
    public static String storeIds(JSONArray extensionIds) throws Exception {
        // The leading -1 keeps the IN list valid when no ids are given; e.g. ids [5,7] become IN
        // (-1,5,7).
        return values("SELECT ID FROM ExtensionDetails WHERE EXTENSION_ID IN (-1" + (extensionIds.isEmpty() ? "" : "," + extensionIds.join(",")) + ")");
    }

    /** A request as the REST layer builds it. */
    public static JSONObject request(String ids, String filters) {
        // ids and filters are spliced in as raw JSON text, so each must be an object literal such
        // as "{}" or "{device_id:1001}"; org.json accepts the unquoted keys.
        return new JSONObject("{msg_header:{resource_identifier:" + ids + ",filters:" + filters + "},msg_body:{}}");
    }
}
