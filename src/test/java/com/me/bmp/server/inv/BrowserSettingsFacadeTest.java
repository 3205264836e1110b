package com.me.bmp.server.inv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.Database;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12: one device's browser settings, codes 0/1/2 named, text kept, other devices and browsers left out. */
class BrowserSettingsFacadeTest {

    @BeforeAll
    static void seed() throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:settingstest;DB_CLOSE_DELAY=-1");
        Database.reset();
        try (Connection c = Database.getConnection(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO InvChromeContentRestrict (MANAGED_RESOURCE_ID, MANAGED_BROWSER_ID, COOKIES, POPUPS, JAVASCRIPT) VALUES (1, 2, 0, 1, 2), (1, 3, 1, 1, 1), (4, 2, 2, 2, 2)");
            st.execute("INSERT INTO InvChromePrivacyRestrict (MANAGED_RESOURCE_ID, MANAGED_BROWSER_ID, SAFE_BROWSING, HOMEPAGE) VALUES (1, 2, 1, 'https://intranet.example'), (1, 3, 0, 'x'), (4, 2, 0, 'y')");
        }
    }

    @AfterAll
    static void restore() {
        System.clearProperty("bmp.db.url");
    }

    @Test
    void settingsOfOneDeviceAndBrowser() throws Exception {
        JSONObject message = new JSONObject("{\"msg_header\":{\"resource_identifier\":{\"device_id\":1,\"browser_id\":2}}}");
        JSONObject result = new BrowserSettingsFacade().getSettingsData(message);
        JSONObject content = result.getJSONObject("InvChromeContentRestrict");
        JSONObject privacy = result.getJSONObject("InvChromePrivacyRestrict");
        assertTrue(new JSONObject("{\"cookies\":\"enabled\",\"popups\":\"disabled\",\"javascript\":\"prompt\"}").similar(
                new JSONObject(content, "cookies", "popups", "javascript")), content::toString);
        assertTrue(new JSONObject("{\"safe_browsing\":\"disabled\",\"homepage\":\"https://intranet.example\",\"managed_resource_id\":\"1\"}").similar(
                new JSONObject(privacy, "safe_browsing", "homepage", "managed_resource_id")), privacy::toString);
    }
}
