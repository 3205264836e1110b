package com.me.bmp.server.browser;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;

/**
 * Inventory of two managed computers (1001, 1002) and an unmanaged one (1003) of customer 1, as a
 * scan stores it, in a database of its own.
 */
public final class InventoryFixture {

    private static final String[] ROWS = {
        "INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (1001, 'pc1', 1), (1002, 'pc2', 1), (1003, 'pc3', 1)",
        "INSERT INTO ManagedComputer VALUES (1001, 61), (1002, 61), (1003, 60)",
        "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID) VALUES (1001), (1002), (1003)",
        "INSERT INTO BrowsersGroup VALUES (10, 1, '120'), (11, 1, '119')",
        "INSERT INTO InstalledBrowsers (APPLICATION_ID, BROWSER_GROUP_ID, APPLICATION_VERSION, BSP_APPLICATION_VERSION, CUSTOMER_ID) VALUES (100, 10, '120.0.1', '120.0.1', 1), (101, 11, '119.0.5', '119.0.5', 1)",
        "INSERT INTO ResourceToBrowserRel (RES_BROWSER_ID, MANAGED_RESOURCE_ID, APPLICATION_ID) VALUES (500, 1001, 100), (501, 1002, 101), (502, 1003, 100)",
        "INSERT INTO DefaultBrowserInResource VALUES (1001, 1), (1002, 1), (1003, 1)",
        "INSERT INTO PluginGroups (PLUGIN_GROUP_ID, CLS_ID, CUSTOMER_ID) VALUES (80, '{A}', 1), (81, '{B}', 1)",
        "INSERT INTO PluginVersionGroups (PLUGIN_VERSION_GROUP_ID, PLUGIN_GROUP_ID) VALUES (70, 80), (71, 81)",
        "INSERT INTO PluginDetails (PLUGIN_ID, PLUGIN_VERSION_GROUP_ID, CUSTOMER_ID) VALUES (60, 70, 1), (61, 71, 1)",
        "INSERT INTO BrowserPluginRel VALUES (1, 100, 60), (2, 101, 61)",
        "INSERT INTO ResourceToPluginRel (RESOURCE_PLUGIN_REL_ID, MANAGED_RESOURCE_ID, INSTALLED_PLUGIN_ID, SIGNATURE) VALUES (700, 1001, 60, 'Unsigned'), (701, 1002, 61, 'Signed')",
        "INSERT INTO ResourceToBrowserPluginRel (RES_BROWSER_ID, RESOURCE_PLUGIN_REL_ID) VALUES (500, 700), (501, 701)",
        "INSERT INTO Components VALUES (90, '{A}'), (91, '{B}')",
        "INSERT INTO ResourceToComponents VALUES (1001, 90, 101), (1002, 91, 102)",
        "INSERT INTO ExtensionGroups (EXTENSION_GROUP_ID, ID, BROWSER_TYPE, CUSTOMER_ID) VALUES (20, 'aaa', 1, 1), (21, 'bbb', 1, 1), (22, 'ccc', 1, 1), (23, 'ddd', 2, 1)",
        "INSERT INTO ExtensionDetails (EXTENSION_ID, EXTENSION_GROUP_ID, ID, NAME, VERSION, DETECTED_TIME, CUSTOMER_ID) VALUES (30, 20, 'aaa', 'Clipper', '1', 1000, 1), (31, 21, 'bbb', 'Native', '1', 2000, 1), (32, 22, 'ccc', 'Side', '1', 3000, 1), (33, 23, 'ddd', 'Fox', '1', 4000, 1)",
        "INSERT INTO DetectedExtensionPermission VALUES (20, 55), (20, 6), (21, 28), (22, 37), (23, 36)",
        "INSERT INTO ResourceToExtensions VALUES (40, 1001, 30), (41, 1002, 30), (42, 1001, 31), (43, 1002, 32), (44, 1001, 33), (45, 1002, 31), (46, 1003, 32)",
        "INSERT INTO InstalledExtensionDetailsInResource (RES_TO_EXTN_ID, EXTN_INSTALL_TYPE) VALUES (40, 'normal'), (41, 'normal'), (42, 'admin'), (43, 'sideload'), (44, 'normal'), (45, 'normal'), (46, 'sideload')",
        // the customer's default compliance profile (compliance 1, all parent rules) and results under it
        "INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE) VALUES (900, 'Default Compliance Profile', 64500)",
        "INSERT INTO ProfileToCustomerRel VALUES (900, 1)",
        "INSERT INTO ComplianceToProfileRel VALUES (1, 900)",
        "INSERT INTO ComplianceToRules SELECT 1, RULE_ID FROM ComplianceRules WHERE RULE_TYPE = 200",
        "INSERT INTO ResourceToComplianceRules VALUES (1001, 1, 4, 0), (1001, 1, 5, 1), (1001, 1, 6, 0), (1002, 1, 4, 1), (1002, 1, 5, 0)",
    };

    private InventoryFixture() {
    }

    public static void load(String name) throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String sql : ROWS) {
                st.execute(sql);
            }
        }
    }

    public static void unload() {
        System.clearProperty("bmp.db.url");
    }

    /** A request as the REST layer builds it. */
    public static JSONObject request(String ids, String filters) {
        return new JSONObject("{msg_header:{resource_identifier:" + ids + ",filters:" + filters + "},msg_body:{}}");
    }
}
