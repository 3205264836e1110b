/*
 * Starts the web application with its own in-memory database and posts JSON to the agent command
 * endpoint as an agent would. The tests check the commands returned, the rows the server writes,
 * the CORS header and the answer to malformed JSON. Resource 2001 is seeded once, and its test
 * walks a first poll, the answer to its scan and a web-activity report in that order.
 */
package com.me.bmp.server.agent;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.onpremise.start.BMPLauncher;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent command channel (J02): a new agent 2001 of customer 1 polls, answers its scan command and reports web activity. */
class BMPServerServletTest {

    static BMPLauncher launcher;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:agentservlettest;DB_CLOSE_DELAY=-1");
        launcher = new BMPLauncher();
        // The number start returns is used as the port in the endpoint url.
        url = "http://localhost:" + launcher.start(0, new File("src/main/webapp")) + "/bmp/agent/command";
        // ManagedComputer is filled by position: resource 2001 with status 61, and no
        // ManagedResourceBsp row yet.
        sql("INSERT INTO Resource (RESOURCE_ID, CUSTOMER_ID) VALUES (2001, 1)", "INSERT INTO ManagedComputer VALUES (2001, 61)");
    }

    @AfterAll
    static void stop() {
        launcher.stop();
        System.clearProperty("bmp.db.url");
    }

    static HttpResponse<String> post(String json) throws Exception {
        // The JSON travels url-encoded as the value of one form field.
        String form = "zoho-inputstream=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void newAgentGetsItsScanThenClearsItAndReportsWebActivity() throws Exception {
        HttpResponse<String> first = post("{\"RESOURCE_ID\":2001}");
        // The first poll must allow any origin, return a single Scan command and create the
        // agent's row at 21 with a last access time above 0.
        assertEquals("*", first.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("[{\"CommandUUID\":\"Scan\",\"RequestType\":\"Scan\"}]", new JSONObject(first.body()).getJSONArray("Commands").toString());
        assertEquals("21", query("SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = 2001"));
        assertEquals("1", query("SELECT COUNT(*) FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = 2001 AND LAST_ACCESS_TIME > 0"));

        // Echoing the Scan as a CommandResponse clears it, so this poll returns no commands and
        // BMPResourceToCommand has no row left for 2001.
        HttpResponse<String> answered = post("{\"RESOURCE_ID\":2001,\"CommandResponse\":{\"CommandUUID\":\"Scan\",\"RequestType\":\"Scan\"}}");
        assertEquals(0, new JSONObject(answered.body()).getJSONArray("Commands").length());
        assertEquals("0", query("SELECT COUNT(*) FROM BMPResourceToCommand WHERE RESOURCE_ID = 2001"));

        // a web-activity response reaches its handler (the rows it stores: BMPAgentMessageServletTest's user activity)
        post("{\"RESOURCE_ID\":2001,\"CommandResponse\":{\"RequestType\":\"WebActivity\",\"ResponseData\":{\"BrowserHistory\":[{\"BrowserType\":1,"
                + "\"Domains\":[{\"Domain\":\"example.com\",\"No_of_Visits\":3,\"lastVisitTime\":1700000000000}]}]}}}");
        // One row for browser type 1 with 3 visits is stored for the reported domain.
        assertEquals("1,3", query("SELECT BROWSER_TYPE, NO_OF_VISITS FROM ResourceToWebDomains WHERE MANAGED_RESOURCE_ID = 2001"));
    }

    /** An agent whose add-on was enabled again (22) gets one scan; its row then stands at 21. */
    @Test
    void reEnabledAgentGetsOneScan() throws Exception {
        // 2002 starts at 22; the poll gives it one command and sets it to 21, and answering the
        // scan leaves none.
        sql("INSERT INTO Resource (RESOURCE_ID, CUSTOMER_ID) VALUES (2002, 1)", "INSERT INTO ManagedComputer VALUES (2002, 61)",
            "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, INSTALLATION_STATUS) VALUES (2002, 22)");
        assertEquals(1, new JSONObject(post("{\"RESOURCE_ID\":2002}").body()).getJSONArray("Commands").length());
        assertEquals("21", query("SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = 2002"));
        HttpResponse<String> answered = post("{\"RESOURCE_ID\":2002,\"CommandResponse\":{\"CommandUUID\":\"Scan\",\"RequestType\":\"Scan\"}}");
        assertEquals(0, new JSONObject(answered.body()).getJSONArray("Commands").length());
    }

    @Test
    void unreadableJsonIsLoggedAndAnsweredBadRequest() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record published on the logger the server writes to while the bad post is
        // made.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("BMPConfigurationLogger").addHandler(handler);
        HttpResponse<String> response = post("{not json");
        Logger.getLogger("BMPConfigurationLogger").removeHandler(handler);
        // A body that is not JSON gets status 400 and a logged record starting "json exception"
        // with its exception attached.
        assertEquals(400, response.statusCode());
        assertTrue(records.stream().anyMatch(r -> r.getMessage().startsWith("json exception") && r.getThrown() != null));
    }
}
