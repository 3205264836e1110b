/*
 * Exercises sign-in and API authorization against a server started once for the whole class on an
 * in-memory H2 database and a temporary copy of server-home. signIn drives the login form with a
 * cookie-keeping client, cookie reads values back from that client's store, and get sends a
 * request with an optional raw Authorization header. sessionTimeoutAfterFilter runs
 * BSPSessionOutFilter directly on proxy objects instead of over HTTP. Tests share the database and
 * server, so some first delete rows that other tests leave behind.
 */
package com.me.bmp.server.filter;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.integration.desktopcentral.DCIntegrationAuthKeyHandler;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.devicemanagement.onpremise.start.BMPLauncher;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in and request security (J15-J19, J54) on the running server, as a browser and an API client would. */
class SignInSecurityTest {
    /**
     * Started in start and stopped in stop, so every test talks to the same running server.
     */
    static BMPLauncher launcher;
    /**
     * Root URL of the web app, ending in "/bmp/", built from the value launcher.start returns;
     * every relative path in get is appended to it.
     */
    static String base;
    /**
     * JSON fragment that the tests expect in the body of a 401 answer to an unauthorized API call.
     */
    static final String UNSIGNED = "\"error_code\":\"COM0013\"";

    @BeforeAll
    static void start() throws Exception {
        // The database URL and server.home must be set before the launcher is created, so the
        // server reads them when it starts.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:sectest;DB_CLOSE_DELAY=-1");
        File home = Files.createTempDirectory("sec").toFile();
        // Tests write to the home directory, so they work on a temporary copy rather than on
        // server-home itself.
        FileUtils.copyDirectory(new File("server-home"), home);
        System.setProperty("server.home", home.getPath());
        launcher = new BMPLauncher();
        base = "http://localhost:" + launcher.start(0, new File("src/main/webapp")) + "/bmp/";
    }

    @AfterAll
    static void stop() {
        launcher.stop();
        System.clearProperty("bmp.db.url");
        // bmp.msp is set only inside the multi-customer test, which also clears it; clearing it
        // here as well keeps it from reaching later test classes.
        System.clearProperty("bmp.msp");
    }

    /** A browser signed in as admin through the login form. */
    static HttpClient signIn() throws Exception {
        // The CookieManager keeps the session and Authorization cookies across requests, and
        // following redirects makes the final page after the form post the one whose body is
        // checked.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        // A client with no session is shown the login form, which posts to j_security_check.
        assertTrue(get(browser, "", null).body().contains("j_security_check"));
        HttpResponse<String> home = browser.send(HttpRequest.newBuilder(URI.create(base + "j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(home.body().contains("You are signed in"), home.body());
        return browser;
    }

    /**
     * Returns the first cookie with that name, or null when none is stored. It casts the cookie
     * handler to CookieManager, so it only suits clients built by signIn; a plain HttpClient has
     * no cookie handler and get() would throw.
     */
    static String cookie(HttpClient browser, String name) {
        return ((CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /**
     * key is sent unchanged as the Authorization header, and null sends none. headers are
     * name/value pairs in turn, such as "X-Customer", "2".
     */
    static HttpResponse<String> get(HttpClient client, String path, String key, String... headers) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
        if (key != null) {
            req.header("Authorization", key);
        }
        // HttpRequest.Builder.headers needs an even number of strings, so callers must pass names
        // and values in pairs.
        if (headers.length > 0) {
            req.headers(headers);
        }
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The max inactive interval BSPSessionOutFilter gives the session of a request that carries the browser's cookies. */
    static Object sessionTimeoutAfterFilter(HttpClient browser) throws Exception {
        // The one-element array lets the lambda record the argument of setMaxInactiveInterval. It
        // stays null if the filter never calls that method, and every other session method returns
        // null.
        Object[] timeout = {null};
        HttpSession session = (HttpSession) Proxy.newProxyInstance(SignInSecurityTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (o, m, a) -> m.getName().equals("setMaxInactiveInterval") ? timeout[0] = a[0] : null);
        // Copies the browser's SSO session and Authorization cookies into servlet cookies, so the
        // filter sees what a real request from that browser would carry.
        Cookie[] cookies = {new Cookie("JSESSIONIDSSO", cookie(browser, "JSESSIONIDSSO")), new Cookie("Authorization", cookie(browser, "Authorization"))};
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SignInSecurityTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (o, m, a) -> m.getName().equals("getCookies") ? cookies : m.getName().equals("getSession") ? session : null);
        // Response is null and the chain does nothing, so only the filter's own effect on the
        // session is observed.
        new BSPSessionOutFilter().doFilter(request, null, (q, r) -> { });
        return timeout[0];
    }

    /**
     * Creates a key for user 1 under the given service with the given scope ids; the scopes are
     * put into a JSONArray because createAPIKey expects one.
     */
    static String apiKey(long serviceId, int... scopes) {
        JSONArray scopeIds = new JSONArray();
        Arrays.stream(scopes).forEach(scopeIds::put);
        return APIKeyUtil.getNewInstance().createAPIKey(new JSONObject().put("USER_ID", 1L).put("SERVICE_ID", serviceId).put("scope_ids", scopeIds)).getString("API_KEY");
    }

    @Test
    void formLoginBindsItsKeyToTheSessionUntilTheSessionEnds() throws Exception {
        // COALESCE yields 0 before any login has been counted, so the parse below succeeds on a
        // fresh database.
        String logins = "SELECT COALESCE(MAX(PARAM_VALUE), 0) FROM METrackParams WHERE PARAM_NAME = 'SuccessfulLoginCount'";
        int before = Integer.parseInt(query(logins));
        sql("DELETE FROM SessionAPIKey"); // sessions of the other tests
        HttpClient first = signIn();
        String key = cookie(first, "Authorization");
        String sso = cookie(first, "JSESSIONIDSSO");
        assertNotNull(sso);
        // Sign-in stores exactly one pair of this key and the SSO session id.
        assertEquals("1", query("SELECT COUNT(*) FROM SessionAPIKey WHERE APIKEY = '" + key + "' AND SESSION_ID = '" + sso + "'"));
        HttpClient second = signIn();
        // A second sign-in by the same user gets the same key rather than a new one.
        assertEquals(key, cookie(second, "Authorization"));
        // Each successful form login adds 1 to the counter, so two sign-ins give before + 2.
        assertEquals(String.valueOf(before + 2), query(logins));

        // J18: the next request of the browser (its Authorization cookie) keeps the session open for good
        assertEquals(-1, sessionTimeoutAfterFilter(first));

        // Logout brings back the login form and removes this session's pair.
        assertTrue(get(first, "logout", null).body().contains("j_security_check"));
        assertEquals("0", query("SELECT COUNT(*) FROM SessionAPIKey WHERE SESSION_ID = '" + sso + "'"));
        // The key survives because the second session still holds it.
        assertEquals("1", query("SELECT COUNT(*) FROM APIKeyInfo WHERE API_KEY = '" + key + "'"));
        get(second, "logout", null);
        // Once the last session holding the key logs out, the key itself is deleted, and further
        // calls with it get 401.
        assertEquals("0", query("SELECT COUNT(*) FROM APIKeyInfo WHERE API_KEY = '" + key + "'"));
        assertEquals(401, get(second, "api/v1/bmp/downloads", key).statusCode());
    }

    @Test
    void apiCallsNeedAKeyWhoseScopesCarryTheRoutesRole() throws Exception {
        HttpClient browser = signIn();
        String expired = cookie(browser, "Authorization");
        // EXPIRY_TIME 1 lies long before now, so the key counts as expired.
        sql("UPDATE APIKeyInfo SET EXPIRY_TIME = 1 WHERE API_KEY = '" + expired + "'");
        assertEquals(401, get(browser, "api/v1/bmp/plugins/summary", expired).statusCode());
        browser = signIn(); // an expired key is regenerated at sign-in
        String selfClient = cookie(browser, "Authorization");
        assertNotEquals(expired, selfClient);
        HttpClient plain = HttpClient.newHttpClient();
        // The signed-in browser sends its session cookies along with the key, and that is what
        // gets 200.
        assertEquals(200, get(browser, "api/v1/bmp/plugins/summary", selfClient).statusCode());
        // The same self-client key from a client with no session is refused, and so are no key and
        // an unknown key; each answer is 401 with the UNSIGNED body.
        for (String key : new String[]{selfClient, null, "no-such-key"}) {
            HttpResponse<String> refused = get(plain, "api/v1/bmp/plugins/summary", key);
            assertEquals(401, refused.statusCode());
            assertTrue(refused.body().contains(UNSIGNED), refused.body());
        }
        // a key of another service needs no session; its scopes decide (rules file: downloads Administrator or Read,
        // the scan schedule Administrator only; scope 1 carries Administrator, scope 2 Read)
        String reader = apiKey(APIAuthKeyHandler.getDCBSPIntegServiceID(1L), 2);
        assertEquals(200, get(plain, "api/v1/bmp/downloads?type=recent_downloads", reader).statusCode());
        assertEquals(401, get(plain, "api/v1/bmp/devices/scan/schedule", reader).statusCode());
        // Service 0 with no scopes grants no role, so even the downloads route is refused.
        assertEquals(401, get(plain, "api/v1/bmp/downloads", apiKey(0, new int[0])).statusCode());
    }

    @Test
    void scopesOfARoleListAreThoseAllOfWhoseRolesItHolds() throws Exception {
        // MERGE makes the setup repeatable on the shared in-memory database. Scope 3 needs both
        // role 1 and role 2.
        sql("MERGE INTO APIKeyScope (SCOPE_ID, SCOPE_NAME) VALUES (3, 'both')");
        sql("MERGE INTO ScopeRoleRel (SCOPE_ID, AAA_ROLE_ID) VALUES (3, 1), (3, 2)");
        APIAuthKeyHandler handler = new APIAuthKeyHandler();
        // Role 1 alone gives scope 1 only; scope 3 is left out because role 2 is missing. Only the
        // list [1, 2] also yields scope 3.
        assertEquals("[1]", handler.getApplicableAPIScopesForRoles(List.of(1L)).toString());
        assertEquals("[2]", handler.getApplicableAPIScopesForRoles(List.of(2L)).toString());
        assertEquals("[1,2,3]", handler.getApplicableAPIScopesForRoles(List.of(1L, 2L)).toString());
        // User 1 is granted scope 1 alone.
        assertEquals("[1]", handler.getAllAPIScopesForUser(1L).toString());
        // Removes only the role links of scope 3; its APIKeyScope row stays behind.
        sql("DELETE FROM ScopeRoleRel WHERE SCOPE_ID = 3");
    }

    @Test
    void multiCustomerRequestsRunForACustomerTheUserMaySee() throws Exception {
        // Customer 2 is mapped to user 1 and holds one signed plugin on resource 501; customer 3
        // is not mapped to the user.
        sql("MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (2, 'Second'), (3, 'Third')");
        sql("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (1, 2)");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (501, 'c2pc', 2)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (501, 61)");
        sql("INSERT INTO ResourceToPluginRel (MANAGED_RESOURCE_ID, INSTALLED_PLUGIN_ID, SIGNATURE) VALUES (501, 7, 'Signed')");
        // Scope 1 carries Administrator, so role checks pass and only the customer check decides.
        String key = apiKey(APIAuthKeyHandler.getDCBSPIntegServiceID(1L), 1);
        HttpClient plain = HttpClient.newHttpClient();
        // bmp.msp turns on per-customer handling; the finally block resets it so later tests run
        // without it.
        System.setProperty("bmp.msp", "true");
        try {
            // X-Customer picks the customer: customer 2 counts its one plugin, while customer 1 is
            // allowed but has none.
            assertEquals(1, new JSONObject(get(plain, "api/v1/bmp/plugins/summary", key, "X-Customer", "2").body()).getInt("total_plugins"));
            assertEquals(0, new JSONObject(get(plain, "api/v1/bmp/plugins/summary", key, "X-Customer", "1").body()).getInt("total_plugins"));
            // A customer the user is not mapped to, and the schedule route with no customer
            // header, are both answered 403.
            for (HttpResponse<String> refused : List.of(get(plain, "api/v1/bmp/plugins/summary", key, "X-Customer", "3"),
                    get(plain, "api/v1/bmp/devices/scan/schedule", key))) {
                assertEquals(403, refused.statusCode());
                assertTrue(refused.body().contains("BSP_COM0013"), refused.body());
            }
            // Without the header the summary call still succeeds.
            assertEquals(200, get(plain, "api/v1/bmp/plugins/summary", key).statusCode());
        } finally {
            System.clearProperty("bmp.msp");
        }
        // a request that fails further on is not answered as a success
        assertThrows(IllegalStateException.class, () -> new BSPMSPFilter().doFilter(null, null, (q, r) -> {
            throw new IllegalStateException("servlet failed");
        }));
    }

    @Test
    void integrationKeysAreGeneratedRegeneratedAndInvalidated() throws Exception {
        DCIntegrationAuthKeyHandler handler = new DCIntegrationAuthKeyHandler();
        JSONObject filters = new JSONObject().put("login_id", 1L).put("user_id", 1L);
        // filters in msg_header name the login and the user the key is made for.
        JSONObject first = handler.generateAPIKeyForDCIntegration(new JSONObject().put("msg_header", new JSONObject().put("filters", filters)));
        APIKeyUtil keys = APIKeyUtil.getNewInstance();
        JSONObject details = keys.getUserDetails(new JSONObject().put("API_KEY", first.getString("API_KEY")));
        // A generated integration key carries scope 1 and the DC integration service of user 1.
        assertEquals("[1]", details.getJSONArray("scope_ids").toString());
        assertEquals(APIAuthKeyHandler.getDCBSPIntegServiceID(1L), details.getLong("SERVICE_ID"));

        JSONObject request = new JSONObject().put("msg_header", new JSONObject().put("filters", filters)
                .put("resource_identifier", new JSONObject().put("dcap_id", first.get("API_KEY_ID"))));
        String renewed = handler.regenerateAPIKeyForDCIntegration(request).getString("API_KEY");
        HttpClient plain = HttpClient.newHttpClient();
        // Regeneration replaces the old key, so the old one gets 401 and the renewed one 200 until
        // it is invalidated.
        assertEquals(401, get(plain, "api/v1/bmp/downloads", first.getString("API_KEY")).statusCode());
        assertEquals(200, get(plain, "api/v1/bmp/downloads", renewed).statusCode());
        assertTrue(handler.invalidateAPIkeyForDCIntegration(request));
        assertEquals(401, get(plain, "api/v1/bmp/downloads", renewed).statusCode());
    }
}
