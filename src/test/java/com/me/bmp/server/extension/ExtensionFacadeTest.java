/*
 * Calls ExtensionFacade.get for each dashboard widget type over the shared inventory fixture. Each
 * result is flattened to "store id:resource_count" text. Where entries with equal counts have no
 * fixed order, either order is accepted.
 */
package com.me.bmp.server.extension;

import static com.me.bmp.server.browser.InventoryFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.server.browser.InventoryFixture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J58: the extension dashboard widgets over the inventory of two managed computers and an unmanaged one. */
class ExtensionFacadeTest {

    private final ExtensionFacade facade = new ExtensionFacade();

    @BeforeAll
    static void load() throws Exception {
        InventoryFixture.load("extensionfacade");
    }

    @AfterAll
    static void unload() {
        InventoryFixture.unload();
        // The test sets this property, so it is cleared with the fixture.
        System.clearProperty("bmp.agent.extension.ids");
    }

    /** "store id:resource_count" of each entry. */
    private static String widget(JSONArray extensions) {
        StringBuilder sb = new StringBuilder();
        for (Object e : extensions) {
            JSONObject extension = (JSONObject) e;
            sb.append(extension.get("Id")).append(':').append(extension.get("resource_count")).append(' ');
        }
        return sb.toString().trim();
    }

    private JSONObject get(String type) throws Exception {
        return facade.get(request("{}", "{type:'" + type + "'}"));
    }

    @Test
    void eachWidgetListsItsExtensionsOnManagedComputers() throws Exception {
        JSONArray leakage = get("data_leakage").getJSONArray("data_leakage");
        // aaa is reported by both managed computers, giving a count of 2.
        assertEquals("aaa:2", widget(leakage));
        assertEquals("Clipper", leakage.getJSONObject(0).get("name"));
        // extension_id is a database id; storeIds maps it back to the store id.
        assertEquals("[aaa]", InventoryFixture.storeIds(new JSONArray().put(leakage.getJSONObject(0).get("extension_id"))));
        String dangerous = widget(get("dangerous").getJSONArray("dangerous"));
        assertTrue(dangerous.equals("aaa:2 bbb:2 ddd:1") || dangerous.equals("bbb:2 aaa:2 ddd:1"), dangerous);
        String threat = widget(get("potential_threat").getJSONArray("potential_threat"));
        assertTrue(threat.equals("aaa:2 bbb:2") || threat.equals("bbb:2 aaa:2"), threat);
        // Newest DETECTED_TIME first, as the fixture sets it: ddd 4000, ccc 3000, bbb 2000, aaa
        // 1000. ccc counts 1 because 1003 is not managed.
        assertEquals("ddd:1 ccc:1 bbb:2 aaa:2", widget(get("recents").getJSONArray("recent_extensions")));
        // Listing ddd in this property removes it from the recents widget.
        System.setProperty("bmp.agent.extension.ids", "ddd");
        assertEquals("ccc:1 bbb:2 aaa:2", widget(get("recents").getJSONArray("recent_extensions")));
        // any other type gives the permission report itself
        JSONArray report = get("other").getJSONArray("dangerous_permission");
        assertEquals(2, report.length());
        // The first report entry is permission 28, nativeMessaging, held only by bbb; the second
        // is held only by aaa.
        assertEquals(List.of(28, "nativeMessaging", "[bbb]"), List.of(report.getJSONObject(0).getInt("permission_id"),
                report.getJSONObject(0).get("permission_name"), InventoryFixture.storeIds(report.getJSONObject(0).getJSONArray("extension_ids"))));
        assertEquals("[aaa]", InventoryFixture.storeIds(report.getJSONObject(1).getJSONArray("extension_ids")));
    }
}
