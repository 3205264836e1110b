/*
 * Checks SessionAPIHandler, which stores pairs of API key and session id. It also checks how
 * APIAuthKeyHandler finds or creates the self-client and integration services whose keys the
 * handler tells apart. Before each test, the database URL is set and Database.reset runs, so every
 * test builds its own rows. One shared handler instance serves all tests.
 */
package com.me.bmp.server.session;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.Database;
import com.me.bmp.server.authentication.APIAuthKeyHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Session API keys: the pairs of session and key, the self-client service's keys, clearing them. */
class SessionAPIHandlerTest {

    /**
     * getInstance is called once, and every test uses the same handler.
     */
    static final SessionAPIHandler HANDLER = SessionAPIHandler.getInstance();

    @BeforeEach
    void freshDatabase() throws Exception {
        // Reset after the URL is set, so every test works on the sessiontest database as reset
        // leaves it.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:sessiontest;DB_CLOSE_DELAY=-1");
        Database.reset();
    }

    @AfterAll
    static void restore() {
        System.clearProperty("bmp.db.url");
    }

    static JSONObject pair(String key, String session) {
        return new JSONObject().put("api_key", key).put("session_id", session);
    }

    @Test
    void keyIsBoundToItsSessionOnce() throws Exception {
        HANDLER.addAPIKeyForSession(pair("k1", "s1"));
        // Adding the same pair twice stores one row.
        HANDLER.addAPIKeyForSession(pair("k1", "s1"));
        assertEquals("1", query("SELECT COUNT(*) FROM SessionAPIKey"));
        assertTrue(HANDLER.validateAPISessionKey(pair("k1", "s1")));
        // Validation needs the exact pair; the right key with another session fails.
        assertFalse(HANDLER.validateAPISessionKey(pair("k1", "s2")));
        assertEquals("k1", HANDLER.getAPIKeyForSession("s1"));
    }

    @Test
    void selfClientKeysBelongToTheServiceCreatedOnce() throws Exception {
        Long self = APIAuthKeyHandler.getServiceId(1L, "BSP-SELF-CLIENT");
        // A second lookup returns the same id, and only one active BSP-SELF-CLIENT service row
        // exists for creator 1.
        assertEquals(self, APIAuthKeyHandler.getServiceId(1L, "BSP-SELF-CLIENT"));
        assertEquals("1", query("SELECT COUNT(*) FROM IntegrationService WHERE NAME = 'BSP-SELF-CLIENT' AND CREATED_BY = 1 AND STATUS = 1"));
        Long integration = APIAuthKeyHandler.getDCBSPIntegServiceID(1L);
        sql("INSERT INTO APIKeyInfo (API_KEY, USER_ID, SERVICE_ID) VALUES ('self', 1, " + self + "), ('integ', 1, " + integration + ")");
        // Only keys stored under the self-client service count as self-client keys.
        assertTrue(HANDLER.isAPIKeyForSelfClient("self"));
        assertFalse(HANDLER.isAPIKeyForSelfClient("integ"));
    }

    @Test
    void emptyAllSessionAPIsClearsSessionsAndSelfClientKeysOnly() throws Exception {
        // First call clears anything left over, so the counts below reflect this test's rows
        // alone.
        HANDLER.emptyAllSessionAPIs();
        Long self = APIAuthKeyHandler.getBSPClientServiceID(1L);
        Long integration = APIAuthKeyHandler.getDCBSPIntegServiceID(1L);
        sql("INSERT INTO APIKeyInfo (API_KEY, USER_ID, SERVICE_ID) VALUES ('self', 1, " + self + "), ('integ', 1, " + integration + ")");
        HANDLER.addAPIKeyForSession(pair("self", "s1"));
        // Clears every session pair and deletes the self-client key, while the integration key
        // stays.
        HANDLER.emptyAllSessionAPIs();
        assertEquals("0", query("SELECT COUNT(*) FROM SessionAPIKey"));
        assertEquals("0", query("SELECT COUNT(*) FROM APIKeyInfo WHERE API_KEY = 'self'"));
        assertEquals("1", query("SELECT COUNT(*) FROM APIKeyInfo WHERE API_KEY = 'integ'"));
    }
}
