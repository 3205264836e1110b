package com.me.bmp.server.browser;

import static com.me.bmp.server.browser.InventoryFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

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

    private static String ids(JSONArray array) {
        return new TreeSet<Object>(array.toList()).toString();
    }

    @Test
    void browserAndVersionDetailsCountManagedInstalls() throws Exception {
        JSONObject details = facade.getBrowserDetails(request("{browser_id:1}", "{}"));
        JSONArray versions = details.getJSONArray("versions");
        details.remove("versions");
        assertTrue(new JSONObject("{browser_name:Chrome,installed_extensions:3,installed_plugins:2,latest_version:'120.0.1',"
                + "installed_count:2,latest_not_installed_count:1}").similar(details), details.toString());
        assertEquals(2, versions.length());
        for (Object v : versions) {
            JSONObject version = (JSONObject) v;
            assertEquals(version.getLong("id") == 10 ? 2 : 1, version.getInt("installed_count"), version.toString());
        }
        JSONObject one = facade.getBrowserSpecificDetails(request("{browser_id:1,version_id:10}", "{}"));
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
        assertEquals(List.of(1, 1, 0), List.of(risky.getInt("non_compliant_count"), risky.getInt("compliant_count"), risky.getInt("yet_to_check_count")));
        assertEquals(List.of(2, 0), List.of(categories.getJSONObject(1).getInt("non_compliant_count"), categories.getJSONObject(1).getInt("compliant_count")));
        assertEquals(0, facade.getBrowserComplianceDetails(request("{browser_id:9}", "{}")).length());
    }

    @Test
    void extensionsAndPluginsByFilter() throws Exception {
        String[][] extensions = {{"", "[30, 31, 32]"}, {"dangerous_permission", "[30, 31]"}, {"native_messaging", "[31]"},
            {"web_request", "[30]"}, {"side_load", "[32]"}, {"unknown", "[30, 31, 32]"}};
        for (String[] c : extensions) {
            assertEquals(c[1], ids(facade.getExtensionsInBrowsers(request("{browser_id:1}", "{type:'" + c[0] + "'}"))), c[0]);
        }
        String[][] plugins = {{"", "[60, 61]"}, {"unsigned", "[60]"}, {"outdated", "[61]"}};
        for (String[] c : plugins) {
            assertEquals(c[1], ids(facade.getPluginsInBrowser(request("{browser_id:1}", "{type:'" + c[0] + "'}"))), c[0]);
        }
        assertEquals("[]", ids(facade.getExtensionsInBrowsers(request("{browser_id:3}", "{}"))));
        assertThrows(JSONException.class, () -> facade.getPluginsInBrowser(new JSONObject("{msg_header:{resource_identifier:{browser_id:1}}}")));
    }
}
