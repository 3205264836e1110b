/*
 * Checks BrowserManagerService as the launcher starts and stops it, plus two rules that its start
 * depends on. Before each test, server-home is copied into a fresh temporary directory and
 * server.home and the database URL point at it. The launcher test reads the agent, meta, keystore
 * and proxy files that start writes there, the add-on parameters it stores, and the shutdown time
 * recorded by stop. The other tests call the service's checksum update and start directly.
 */
package com.me.bmp.server.service;

import static com.me.bmp.TestSql.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.Database;
import com.me.bmp.server.addons.BSPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.BMPLauncher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J01: the service started and stopped by the launcher, and the rules its start rests on. */
class BrowserManagerServiceTest {

    /**
     * JUnit gives each test a new empty directory, so files written by one test are not seen by
     * the next.
     */
    @TempDir
    Path home;

    @BeforeEach
    void setUp() throws Exception {
        FileUtils.copyDirectory(new File("server-home"), home.toFile());
        System.setProperty("server.home", home.toString());
        System.setProperty("bmp.db.url", "jdbc:h2:mem:servicetest;DB_CLOSE_DELAY=-1");
        // Reset after the URL is set, so the next database access uses the servicetest database.
        Database.reset();
    }

    @AfterEach
    void restore() {
        System.clearProperty("server.home");
        System.clearProperty("bmp.db.url");
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void launcherStartWritesTheAgentFilesAndStopRecordsTheShutdown() throws Exception {
        BMPLauncher launcher = new BMPLauncher();
        launcher.start(0, new File("src/main/webapp"));
        try {
            Path data = home.resolve("client-data");
            assertTrue(new JSONObject("{\"service_settings\":{\"disable_ntfs_access_time_bsp\":\"1\",\"disable_agent_uninstall_bsp\":\"1\","
                    + "\"disable_agent_modify_bsp\":\"1\",\"disable_agent_stop_service_bsp\":\"1\"},\"extension_settings\":{\"chrome_extension_bsp\":\"1\","
                    + "\"firefox_extension_bsp\":\"1\",\"edge_extension_bsp\":\"1\",\"enable_bho_bsp\":\"0\"},\"comman_settings\":{\"enable_web_tracking_bsp\":\"0\"}}")
                    .similar(new JSONObject(read(data.resolve("customer-1/agent/agent-settings.json")))));
            assertEquals("{\"component_version\":\"11.3.0\"}", read(data.resolve("global/bsp-meta.json")));
            assertEquals("/bmp", new JSONObject(read(data.resolve("global/agent/server-info.json"))).getString("context"));
            assertTrue(Files.size(home.resolve("conf/BrowserManager/jrm/jrm-keystore.p12")) > 0);
            String nginx = read(home.resolve("nginx/conf/bsp-nginx-proxy.conf"));
            // The nginx alias must name the canonical home path with forward slashes, followed by
            // client-data/, and no '%' may be left in the file.
            assertTrue(nginx.contains("alias " + home.toFile().getCanonicalPath().replace('\\', '/') + "/client-data/") && !nginx.contains("%"), nginx);
            assertTrue(read(home.resolve("apache/conf/integration.conf")).contains("ProxyPass /bsp http://localhost:9020/bmp"));
            assertEquals("true", SyMUtil.getSyMParameter("bspaddon_service"));
            // UPDATED_TIME is compared with now in seconds and must fall within 600 of it. The
            // same value must appear in customer-1/addons-meta.json.
            long updated = Long.parseLong(query("SELECT UPDATED_TIME FROM AddOnStatus WHERE ADD_ON_STATUS_ID = 1"));
            assertTrue(Math.abs(System.currentTimeMillis() / 1000L - updated) < 600, "seconds: " + updated);
            assertTrue(read(data.resolve("customer-1/addons-meta.json")).contains("\"updated_time\":" + updated));
        } finally {
            launcher.stop();
        }
        // Checked after stop, because stop records the shutdown time.
        assertTrue(SyMUtil.getSyMParameter("server_shutdown_time") != null);
    }

    @Test
    void bspMetaJsonCarriesTheComponentChecksumUpdatedInPlace() throws Exception {
        Path component = home.resolve("client-data/agent/bsp_component.7z");
        Files.createDirectories(component.getParent());
        // Writes two different contents to the same component file, storing the checksum and
        // rebuilding bsp-meta.json each time. The file must then carry the SHA-256 of the current
        // content, so the second checksum replaces the first rather than being added beside it.
        for (String content : new String[]{"first build", "second build"}) {
            Files.write(component, content.getBytes(StandardCharsets.UTF_8));
            BrowserManagerService.checkAndSetCheckSumValueTable(component.toString());
            BSPApplicationAddOnHandler.regenerateBSPMetaJSON();
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
            assertTrue(new JSONObject("{\"component_version\":\"11.3.0\",\"checksum_value\":\"" + sha + "\"}")
                    .similar(new JSONObject(read(home.resolve("client-data/global/bsp-meta.json")))));
        }
    }

    @Test
    void addOnServiceFlagIsSetOnlyWhenUnsetAndNotIntegratedByProxy() throws Exception {
        Path solution = home.resolve("conf/solutions/BrowserSecurityPlus.properties");
        Files.createDirectories(solution.getParent());
        // A solution file naming a proxy server keeps start from setting bspaddon_service.
        Files.write(solution, "server=proxy.example\n".getBytes(StandardCharsets.UTF_8));
        new BrowserManagerService().start();
        assertNull(SyMUtil.getSyMParameter("bspaddon_service"));
        Files.delete(solution);
        // With no solution file but a value already stored, start leaves "false" unchanged.
        SyMUtil.updateSyMParameter("bspaddon_service", "false");
        new BrowserManagerService().start();
        assertEquals("false", SyMUtil.getSyMParameter("bspaddon_service"));
    }
}
