/*
 * Checks BrowserFacade against a fixed inventory of two managed computers and an unmanaged one,
 * loaded once for the class by InventoryFixture and removed after it. Each test builds its request
 * with InventoryFixture.request from a resource identifier and a second JSON object that carries
 * the filter type. Results are compared as whole JSON objects with similar, or as sorted id lists.
 * ids and guids turn result arrays into sorted text, and guids maps plugin ids to the class ids
 * stored for them.
 */
package com.me.bmp.server.browser;

import static com.me.bmp.server.browser.InventoryFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J55: the browser facade over the inventory of two managed computers and an unmanaged one. */
class BrowserFacadeTest {

    private final BrowserFacade facade = new BrowserFacade();

    @BeforeAll
    static void load() throws Exception {
        InventoryFixture.load("browserfacade");
    }

    @AfterAll
    static void unload() {
        InventoryFixture.unload();
    }

    /**
     * The TreeSet sorts the values and drops repeats, so the comparison ignores the facade's
     * order.
     */
    private static String ids(JSONArray array) {
        return new java.util.TreeSet<Object>(array.toList()).toString();
    }

    private static String guids(JSONArray pluginIds) throws Exception {
        return InventoryFixture.values("SELECT CLS_ID FROM PluginGroups g JOIN PluginVersionGroups v ON g.PLUGIN_GROUP_ID = v.PLUGIN_GROUP_ID"
                + " JOIN PluginDetails d ON v.PLUGIN_VERSION_GROUP_ID = d.PLUGIN_VERSION_GROUP_ID WHERE PLUGIN_ID IN (-1" + (pluginIds.isEmpty() ? "" : "," + pluginIds.join(",")) + ")");
    }

    @Test
    void browserAndVersionDetailsCountManagedInstalls() throws Exception {
        JSONObject details = facade.getBrowserDetails(request("{browser_id:1}", "{}"));
        JSONArray versions = details.getJSONArray("versions");
        // The versions are removed so that the remaining fields can be compared as one object.
        details.remove("versions");
        assertTrue(new JSONObject("{browser_name:Chrome,installed_extensions:3,installed_plugins:2,latest_version:'120.0.1',"
                + "installed_count:2,latest_not_installed_count:1}").similar(details), details.toString());
        assertEquals(2, versions.length());
        for (Object v : versions) {
            JSONObject version = (JSONObject) v;
            // Version 120 has 2 managed installs, and every other version has 1.
            assertEquals(version.getString("version").equals("120") ? 2 : 1, version.getInt("installed_count"), version.toString());
        }
        String versionId = InventoryFixture.values("SELECT BROWSER_GROUP_ID FROM BrowsersGroup WHERE BROWSER_ID = 1 AND BROWSER_VERSION = '120'");
        // values returns a bracketed list, and the brackets are stripped to leave the bare group
        // id.
        JSONObject one = facade.getBrowserSpecificDetails(request("{browser_id:1,version_id:" + versionId.replaceAll("[\\[\\]]", "") + "}", "{}"));
        assertTrue(new JSONObject("{browser_name:Chrome,version:'120',installed_extensions:3,installed_plugins:1,installed_count:1}").similar(one), one.toString());
        // an unknown browser has no name and no installs
        assertTrue(new JSONObject("{installed_count:0,latest_not_installed_count:0,versions:[]}").similar(facade.getBrowserDetails(request("{browser_id:99}", "{}"))));
    }

    @Test
    void browserListCountsManagedDefaults() throws Exception {
        JSONArray list = facade.getBrowserList(new JSONObject());
        assertEquals(5, list.length());
        for (Object b : list) {
            JSONObject browser = (JSONObject) b;
            // Only browser type 1 has default installs, 2 of them, which counts only the two
            // managed computers.
            assertEquals(browser.getInt("browser_type") == 1 ? 2 : 0, browser.getInt("default_browser_count"), browser.toString());
        }
    }

    @Test
    void complianceOfABrowserCoversItsSubRules() throws Exception {
        JSONObject details = facade.getBrowserComplianceDetails(request("{browser_id:1}", "{}"));
        assertEquals("[10, 13, 18, 22, 26, 29]", ids(details.getJSONArray("sub_rule_ids")));
        JSONArray categories = details.getJSONArray("categories");
        assertEquals(3, categories.length());
        JSONObject risky = categories.getJSONObject(1).getJSONArray("rules").getJSONObject(0);
        assertEquals(4, risky.getInt("rule_id"));
        // The list order is non-compliant, compliant, then yet-to-check.
        assertEquals(List.of(1, 1, 0), List.of(risky.getInt("non_compliant_count"), risky.getInt("compliant_count"), risky.getInt("yet_to_check_count")));
        assertEquals(List.of(2, 0), List.of(categories.getJSONObject(1).getInt("non_compliant_count"), categories.getJSONObject(1).getInt("compliant_count")));
        // A browser with no rules gives an empty object.
        assertEquals(0, facade.getBrowserComplianceDetails(request("{browser_id:9}", "{}")).length());
    }

    @Test
    void extensionsAndPluginsByFilter() throws Exception {
        String[][] extensions = {{"", "[aaa, bbb, ccc]"}, {"dangerous_permission", "[aaa, bbb]"}, {"native_messaging", "[bbb]"},
            {"web_request", "[aaa]"}, {"side_load", "[ccc]"}, {"unknown", "[aaa, bbb, ccc]"}};
        for (String[] c : extensions) {
            // An unknown filter type returns the same extensions as no filter.
            assertEquals(c[1], InventoryFixture.storeIds(facade.getExtensionsInBrowsers(request("{browser_id:1}", "{type:'" + c[0] + "'}"))), c[0]);
        }
        String[][] plugins = {{"", "[{A}, {B}]"}, {"unsigned", "[{A}]"}, {"outdated", "[{B}]"}};
        for (String[] c : plugins) {
            assertEquals(c[1], guids(facade.getPluginsInBrowser(request("{browser_id:1}", "{type:'" + c[0] + "'}"))), c[0]);
        }
        assertEquals("[ddd]", InventoryFixture.storeIds(facade.getExtensionsInBrowsers(request("{browser_id:2}", "{}"))));
        assertEquals("[]", ids(facade.getExtensionsInBrowsers(request("{browser_id:3}", "{}"))));
        // Without the filter part of the message the facade fails with a JSONException.
        assertThrows(JSONException.class, () -> facade.getPluginsInBrowser(new JSONObject("{msg_header:{resource_identifier:{browser_id:1}}}")));
    }
}
