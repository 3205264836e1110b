package com.me.bmp.server.extension;

import static com.me.bmp.server.browser.InventoryFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.server.browser.InventoryFixture;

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
        System.clearProperty("bmp.agent.extension.ids");
    }

    /** "extension_id:resource_count" of each entry. */
    private static String widget(JSONArray extensions) {
        StringBuilder sb = new StringBuilder();
        for (Object e : extensions) {
            JSONObject extension = (JSONObject) e;
            sb.append(extension.get("extension_id")).append(':').append(extension.get("resource_count")).append(' ');
        }
        return sb.toString().trim();
    }

    private JSONObject get(String type) throws Exception {
        return facade.get(request("{}", "{type:'" + type + "'}"));
    }

    @Test
    void eachWidgetListsItsExtensionsOnManagedComputers() throws Exception {
        JSONArray leakage = get("data_leakage").getJSONArray("data_leakage");
        assertEquals("30:2", widget(leakage));
        assertTrue(new JSONObject("{name:Clipper,extension_id:30,Id:aaa,resource_count:2}").similar(leakage.get(0)));
        String dangerous = widget(get("dangerous").getJSONArray("dangerous"));
        assertTrue(dangerous.equals("30:2 31:2 33:1") || dangerous.equals("31:2 30:2 33:1"), dangerous);
        String threat = widget(get("potential_threat").getJSONArray("potential_threat"));
        assertTrue(threat.equals("30:2 31:2") || threat.equals("31:2 30:2"), threat);
        assertEquals("33:1 32:1 31:2 30:2", widget(get("recents").getJSONArray("recent_extensions")));
        System.setProperty("bmp.agent.extension.ids", "ddd");
        assertEquals("32:1 31:2 30:2", widget(get("recents").getJSONArray("recent_extensions")));
        // any other type gives the permission report itself
        assertTrue(new JSONObject("{dangerous_permission:[{permission_id:28,permission_name:nativeMessaging,extension_ids:[31]},"
                + "{permission_id:55,permission_name:webRequest,extension_ids:[30]}]}").similar(get("other")));
    }
}
