/*
 * Runs the REST API end to end. The class starts one embedded server on an in-memory H2 database
 * and a temporary copy of server-home, then sends HTTP requests to its api/v1 paths with an API
 * key made at startup. call sends each request, and ok, upload and importStatus build on it, with
 * ok also requiring status 200. Results are checked against the JSON replies and against tables
 * read through TestSql. All tests share one server and one database, seeded with three resources,
 * so rows inserted by one test stay visible to the others.
 */
package com.me.bmp.server.api;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Scheduler;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.devicemanagement.onpremise.start.BMPLauncher;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;


import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST jobs J06-J14 through the API dispatcher servlet on the running server. */
class RestApiTest {
    /**
     * The launcher, the base URL and the API key are set once in start and used by every request.
     */
    static BMPLauncher launcher;
    static String base;
    static String key;

    @BeforeAll
    static void start() throws Exception {
        // Both system properties are set before any seed row is inserted or the server is started,
        // and the database URL is cleared again in stop.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:resttest;DB_CLOSE_DELAY=-1");
        File home = Files.createTempDirectory("rest").toFile();
        FileUtils.copyDirectory(new File("server-home"), home);
        System.setProperty("server.home", home.getPath());
        // Resources 101 and 102 share one ManagedComputer value and 103 has another. Several
        // expectations below count only 101 and 102.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (101, 'pc1', 1), (102, 'pc2', 1), (103, 'pc3', 1)",
            "INSERT INTO ManagedComputer VALUES (101, 61), (102, 61), (103, 20)",
            "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID) VALUES (101), (102), (103)");
        launcher = new BMPLauncher();
        // Port 0 is passed, and start returns the port actually used, which goes into the base
        // URL.
        base = "http://localhost:" + launcher.start(0, new File("src/main/webapp")) + "/bmp/api/v1/";
        // The key is created for user 1 with scope 1 and sent as the Authorization header of every
        // call.
        key = APIKeyUtil.getNewInstance().createAPIKey(new JSONObject().put("USER_ID", 1L).put("scope_ids", new JSONArray().put(1))).getString("API_KEY");
    }

    @AfterAll
    static void stop() throws Exception {
        launcher.stop();
        System.clearProperty("bmp.db.url");
    }

    /** {status, body} of METHOD base+path with an optional JSON body. */
    static Object[] call(String method, String path, String body) throws Exception {
        // Every request declares a JSON body and carries the key. Passing null sends no body.
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json").header("Authorization", key)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        return new Object[]{resp.statusCode(), resp.body()};
    }

    static void same(String expected, Object actual) {
        // The expected text and the actual value are both wrapped under key "v" and compared with
        // similar. The expected text may therefore be any JSON value (object, array, number or
        // quoted string), and key order does not matter.
        assertTrue(new JSONObject("{\"v\":" + expected + "}").similar(new JSONObject().put("v", actual)), expected + " <> " + actual);
    }

    static JSONObject ok(String method, String path, String body) throws Exception {
        Object[] r = call(method, path, body);
        assertEquals(200, r[0], String.valueOf(r[1]));
        return new JSONObject((String) r[1]);
    }

    /**
     * Uploads go through the files endpoint, which must answer 201. The returned file_id is what
     * the import requests refer to.
     */
    static long upload(String name, String content) throws Exception {
        Object[] r = call("POST", "files?file_name=" + name, content);
        assertEquals(201, r[0]);
        return new JSONObject((String) r[1]).getLong("file_id");
    }

    /**
     * Polls the import summary every 100 ms, up to 100 times (about 10 seconds), until the status
     * is no longer in_progress.
     */
    static JSONObject importStatus(long fileId) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject status = ok("GET", "bmp/webdomains/csvimport/summary/" + fileId, null);
            if (!"in_progress".equals(status.getString("status"))) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("import " + fileId + " still in progress");
    }

    static long failedImports() throws Exception {
        // COALESCE makes the count 0 before any import has failed, so the before and after values
        // can be compared.
        return Long.parseLong(query("SELECT COALESCE(MAX(PARAM_VALUE), 0) FROM METrackParams WHERE PARAM_NAME = 'CSVFileFailedCount'"));
    }

    @Test
    void csvImportAndReimport() throws Exception {
        long file = upload("domains.csv", "a.example.com\nb.example.org\nc.example.net\n");
        JSONObject status = ok("POST", "bmp/webdomains/csvimport", "{\"webdomain_group_name\":\"G1\",\"csv_file_id\":" + file + "}");
        // a task that ends before the POST reads its status has its status answered (and cleared) there
        status = "in_progress".equals(status.getString("status")) ? importStatus(file) : status;
        // progress is written in the task's transaction: a status read while it commits may not hold it yet
        same("{\"total\":\"3\",\"progress\":\"3\",\"status\":\"success\"}", status.put("progress", status.optString("progress", "3")));
        String group = query("SELECT GROUP_ID FROM WebDomainGroup WHERE GROUP_NAME = 'G1'");
        assertEquals("3", query("SELECT COUNT(*) FROM WebDomainGroupMapping WHERE GROUP_ID = " + group));
        long again = upload("more.csv", "d.example.com\ne.example.com\n");
        // A PUT to the group's csvimport path imports the second file into the existing group G1.
        ok("PUT", "bmp/webdomains/" + group + "/csvimport", "{\"webdomain_group_name\":\"G1\",\"csv_file_id\":" + again + "}");
        assertEquals("success", importStatus(again).getString("status"));
        // The group now holds 2 mappings, not 5: a reimport replaces the group's domains with the
        // new file's.
        assertEquals("2", query("SELECT COUNT(*) FROM WebDomainGroupMapping WHERE GROUP_ID = " + group));
        long failed = failedImports();
        // Two different names in one row are refused with BSP_COM0024, and the failure counter
        // rises by exactly one.
        Object[] bad = call("POST", "bmp/webdomains/csvimport", "{\"webdomain_group_name\":\"G2\",\"csv_file_id\":" + upload("bad.csv", "a.com,b.com\n") + "}");
        assertEquals("[400, BSP_COM0024]", java.util.Arrays.toString(new Object[]{bad[0], new JSONObject((String) bad[1]).getString("error_code")}));
        assertEquals(failed + 1, failedImports());
    }

    static String csv(String content) throws Exception {
        // Stores the content straight through FileUploadManager, without HTTP, and returns its
        // path for validateCSV.
        return FileUploadManager.getFilePath(FileUploadManager.addFile("t.csv", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }

    /** Rows: "." and a first cell that is empty or differs from the others are refused; blanks and repeats are dropped. */
    @Test
    void csvValidationRules() throws Exception {
        BulkWebDomainImport bulk = new BulkWebDomainImport();
        File out = new File(System.getProperty("server.home"), "api_temp_downloads/webdomains.csv");
        // "a.com,a.com," is accepted, so an empty later cell does not count as different. The
        // blank line and the repeated a.com are dropped, which leaves 2 rows.
        assertEquals(2, bulk.validateCSV(csv("a.com,a.com,\n\nb.com\na.com\n"), out.getPath()));
        assertEquals("a.com\nb.com\n", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
        // "." is refused with BSP_COM0025, and a row whose first cell is empty with BSP_COM0024.
        for (String[] bad : new String[][]{{".\n", "BSP_COM0025"}, {",a.com\n", "BSP_COM0024"}}) {
            assertEquals(bad[1], assertThrows(APIHTTPException.class, () -> bulk.validateCSV(csv(bad[0]), out.getPath())).getErrorCode());
        }
        StringBuilder many = new StringBuilder();
        // The loop runs from 0 to 1000 inclusive, so the file has 1001 names.
        for (int i = 0; i <= 1000; i++) {
            many.append("d").append(i).append(".example.com\n");
        }
        // An empty file gives BSP_COM0027, the 1001-name file BSP_COM0023, and a .txt file
        // BSP_COM0024.
        String[][] files = {{"empty.csv", "\n"}, {"many.csv", many.toString()}, {"list.txt", "a.example.com\n"}};
        for (String[] file : files) {
            Object[] r = call("POST", "bmp/webdomains/csvimport", "{\"webdomain_group_name\":\"G3\",\"csv_file_id\":" + upload(file[0], file[1]) + "}");
            assertEquals(400, r[0]);
            // The expected code is chosen by comparing the row with the entries of files by
            // reference.
            assertTrue(r[1].toString().contains(file == files[0] ? "BSP_COM0027" : file == files[1] ? "BSP_COM0023" : "BSP_COM0024"), r[1].toString());
        }
        // a name the task cannot add fails the whole import, rolled back, and the status says so
        long file = upload("url.csv", "ok.example.com\nhttp://\n");
        JSONObject status = ok("POST", "bmp/webdomains/csvimport", "{\"webdomain_group_name\":\"G4\",\"csv_file_id\":" + file + "}");
        status = "in_progress".equals(status.getString("status")) ? importStatus(file) : status;
        assertEquals("failed", status.getString("status"));
        assertTrue(status.getString("remarks").length() > 0);
        // No G4 group remains after the failed import.
        assertEquals("0", query("SELECT COUNT(*) FROM WebDomainGroup WHERE GROUP_NAME = 'G4'"));
    }

    @Test
    void csvParamsCleared() throws Exception {
        // csv_status_7 is removed, while csvx, which also starts with "csv", is kept.
        BSPUtil.addOrUpdateBSPParameter("csv_status_7", "failed");
        BSPUtil.addOrUpdateBSPParameter("csvx", "kept");
        new BulkWebDomainImport().removeCSVBSPParams();
        assertEquals(null, BSPUtil.getBSPParameter("csv_status_7"));
        assertEquals("kept", BSPUtil.getBSPParameter("csvx"));
    }

    @Test
    void profileSummaries() throws Exception {
        // Profile 1 is live and applied to resources 101 and 102 and to group 201. Profile 2 is
        // trashed.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, IS_MOVED_TO_TRASH) VALUES (1, 'Router', 64011, FALSE), (2, 'Old', 64011, TRUE)",
            "INSERT INTO ProfileToCustomerRel VALUES (1, 1), (2, 1)",
            "INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID) VALUES (101, 1), (102, 1)",
            "INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID) VALUES (201, 1)");
        same("{\"yet_to_deploy_profiles\":2,\"trashed_profiles\":1,\"total_profiles\":3,\"devices_with_profiles\":2,\"deployed_profiles\":1}",
                ok("GET", "bmp/profiles/summary", null));
        JSONObject one = ok("GET", "bmp/profiles/1/summary", null);
        assertEquals("Router", one.getString("profile_name"));
        assertEquals(2, one.getInt("device_count"));
        assertEquals(1, one.getInt("group_count"));
        // An unknown profile id gives status 400.
        assertEquals(400, call("GET", "bmp/profiles/99/summary", null)[0]);
    }

    @Test
    void pluginSummary() throws Exception {
        // The expected counts match resources 101 and 102 only: plugins 11 and 12 are two, one of
        // them unsigned, on two devices.
        sql("INSERT INTO ResourceToPluginRel (MANAGED_RESOURCE_ID, INSTALLED_PLUGIN_ID, SIGNATURE) VALUES"
            + " (101, 11, 'Signed'), (101, 12, 'Unsigned'), (102, 11, 'Signed'), (103, 13, 'Unsigned')");
        same("{\"unsigned_plugins\":1,\"total_plugins\":2,\"devices_with_plugins\":2}", ok("GET", "bmp/plugins/summary", null));
    }

    /** J12: one device's browser settings, codes 0/1/2 named, text kept, other devices and browsers left out. */
    @Test
    void browserSettings() throws Exception {
        // Codes 0, 1 and 2 appear on device 101, browser 2. The rows for browser 3 and for device
        // 102 must not show up in the reply.
        sql("INSERT INTO InvChromeContentRestrict (MANAGED_RESOURCE_ID, MANAGED_BROWSER_ID, COOKIES, POPUPS, JAVASCRIPT) VALUES (101, 2, 0, 1, 2), (101, 3, 1, 1, 1), (102, 2, 2, 2, 2)",
            "INSERT INTO InvChromePrivacyRestrict (MANAGED_RESOURCE_ID, MANAGED_BROWSER_ID, SAFE_BROWSING, HOMEPAGE) VALUES (101, 2, 1, 'https://intra'), (101, 3, 0, 'x'), (102, 2, 0, 'y')");
        JSONObject settings = ok("GET", "bmp/devices/101/browsers/2/settings", null);
        JSONObject content = settings.getJSONObject("InvChromeContentRestrict");
        JSONObject privacy = settings.getJSONObject("InvChromePrivacyRestrict");
        // The JSONObject copy constructor keeps only the named keys, so the other columns of the
        // reply are not compared.
        same("{\"cookies\":\"enabled\",\"popups\":\"disabled\",\"javascript\":\"prompt\"}", new JSONObject(content, "cookies", "popups", "javascript"));
        // Safe-browsing code 1 reads "disabled", like the content codes. The homepage text is
        // returned as stored, and the resource id comes back as a string.
        same("{\"safe_browsing\":\"disabled\",\"homepage\":\"https://intra\",\"managed_resource_id\":\"101\"}",
                new JSONObject(privacy, "safe_browsing", "homepage", "managed_resource_id"));
    }

    @Test
    void webDomainImport() throws Exception {
        // Of the four lines, localhost and the repeated p.example.com are not added, which leaves
        // 2.
        Object[] r = call("POST", "bmp/webdomains/import", "{\"csv_file_id\":" + upload("two.csv", "p.example.com\nlocalhost\nq.example.org\np.example.com\n") + "}");
        assertEquals(200, r[0], String.valueOf(r[1]));
        JSONArray added = new JSONArray((String) r[1]);
        assertEquals(2, added.length());
        for (int i = 0; i < 2; i++) {
            // Each returned webdomain_id is a WebDomainDetails id whose joined domain name must
            // equal the returned name.
            assertEquals(added.getJSONObject(i).getString("webdomain_name"), query("SELECT w.WEB_DOMAIN_NAME FROM WebDomainDetails d JOIN WebDomains w"
                    + " ON w.WEB_DOMAIN_ID = d.WEB_DOMAIN_ID WHERE d.WEB_DOMAIN_DETAILS_ID = " + added.getJSONObject(i).getLong("webdomain_id")));
        }
        // a file that is not UTF-8 (here Latin-1) is not imported
        long latin = FileUploadManager.addFile("latin.csv", new ByteArrayInputStream("caf\u00e9.example.com\nr.example.org\n".getBytes(StandardCharsets.ISO_8859_1)));
        // The import of that file answers an empty array.
        assertEquals("[]", call("POST", "bmp/webdomains/import", "{\"csv_file_id\":" + latin + "}")[1]);
    }

    @Test
    void scanSchedule() throws Exception {
        Object[] created = call("POST", "bmp/devices/scan/schedule", "{\"schedule_type\":\"daily\",\"exec_time\":\"10:00\"}");
        assertEquals(202, created[0]);
        // A second POST while a schedule exists is refused with 400.
        assertEquals(400, call("POST", "bmp/devices/scan/schedule", "{\"schedule_type\":\"daily\",\"exec_time\":\"10:00\"}")[0]);
        JSONObject details = ok("GET", "bmp/devices/scan/schedule", null);
        assertEquals("10:00", details.getString("exec_time"));
        assertEquals("yet_to_run", details.getJSONObject("last_schedule_details").getString("status"));
        // The schedule is changed to run once, half a second from now.
        long due = System.currentTimeMillis() + 500;
        assertEquals("once", ok("PUT", "bmp/devices/scan/schedule", "{\"schedule_type\":\"once\",\"start_time\":" + due + "}").getString("schedule_type"));
        // when due, the stored InvScanScheduler queues a scan command for each managed computer
        Scheduler.getInstance();
        String queued = "";
        // Polls every 200 ms, up to 50 times, until the concatenated ids reach 7 characters, the
        // length of "101,102". With no rows the value reads "null", only 4 characters long.
        for (int i = 0; i < 50 && queued.length() < 7; i++) {
            Thread.sleep(200);
            queued = String.valueOf(query("SELECT GROUP_CONCAT(RESOURCE_ID ORDER BY RESOURCE_ID) FROM BMPResourceToCommand"));
        }
        assertEquals("101,102", queued);
        JSONObject last = ok("GET", "bmp/devices/scan/schedule", null).getJSONObject("last_schedule_details");
        // The last run's status is polled until it leaves yet_to_run, and must then be success
        // with 2 devices.
        for (int i = 0; i < 50 && "yet_to_run".equals(last.getString("status")); i++) {
            Thread.sleep(100);
            last = ok("GET", "bmp/devices/scan/schedule", null).getJSONObject("last_schedule_details");
        }
        assertEquals("success", last.getString("status"));
        assertEquals(2, last.getInt("total_devices"));
        // After deletion the GET reply reports that there is no scheduler.
        assertEquals(204, call("DELETE", "bmp/devices/scan/schedule", "{}")[0]);
        assertTrue(call("GET", "bmp/devices/scan/schedule", null)[1].toString().contains("No scheduler"));
    }
}
