/*
 * Serves store pages and packages from an in-process HTTP server on a free localhost port, with
 * the Chrome and Edge store URL properties pointed at it. The tests call CrxHandler for each
 * browser type, for in-house zip packaging and for error cases. FILES maps request paths to
 * response bodies, and ASKED records every requested path so tests can check what the handler
 * fetched. Each test gets its own temporary directory as collection_path, where the handler writes
 * extracted files.
 */
package com.me.bmp.server.extension.crxhandler;

import static org.junit.jupiter.api.Assertions.*;

import com.me.mdm.api.error.APIHTTPException;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Extension repository (J59): store downloads from a local "store", in-house CRX packaging, errors. */
class CrxHandlerTest {

    /**
     * Only letters a to p, the alphabet of the id the in-house test computes from a key.
     */
    static final String APP_ID = "abcdefghijklmnopabcdefghijklmnop";
    static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Never cleared, so paths requested in earlier tests stay listed.
     */
    static final List<String> ASKED = new ArrayList<>();
    static HttpServer server;
    static String base;

    @TempDir Path dir;

    @BeforeAll
    static void startStore() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ASKED.add(path);
            byte[] body = FILES.get(path);
            // The update path always redirects to /pkg/ext.crx, whatever its query, so fetching
            // the package requires following the redirect.
            if (path.equals("/service/update2/crx")) {
                ex.getResponseHeaders().add("Location", "/pkg/ext.crx");
                ex.sendResponseHeaders(302, -1);
            } else if (body == null) {
                // /boom answers 500 and any other unknown path 404; -1 sends no body.
                ex.sendResponseHeaders(path.equals("/boom") ? 500 : 404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("bmp.chrome.store.url", base);
        System.setProperty("bmp.edge.store.url", base);
        // A CRX3 file: the magic, version 3 and a zero-length header, followed straight away by
        // the zip.
        FILES.put("/pkg/ext.crx", concat(le("Cr24", 3, 0), zip("icon128.png", "png")));
        FILES.put("/pkg/ext.xpi", zip("META-INF/mozilla.rsa", "sig"));
        FILES.put("/pkg/icon.png", new byte[]{1, 2, 3});
        // base.substring(5) drops "http:", so the thumbnail is a scheme-relative URL such as
        // //localhost:PORT/pkg/icon.png. The manifest is embedded as a JSON string.
        FILES.put("/addons/getproductdetailsbycrxid/" + APP_ID, new JSONObject().put("name", "Demo")
                .put("description", "d").put("thumbnail", base.substring(5) + "/pkg/icon.png")
                .put("manifest", "{\"version\":\"1.0\",\"permissions\":[\"tabs\"]}").toString().getBytes());
    }

    @AfterAll
    static void stopStore() {
        server.stop(0);
        System.clearProperty("bmp.chrome.store.url");
        System.clearProperty("bmp.edge.store.url");
    }

    @Test
    void storeExtensionForEachBrowserType() throws Exception {
        JSONObject chrome = new CrxHandler().handleCrxToBeDistributedFromWebStore(request(1));
        // Sorting the keys fixes the order, so the whole manifest is checked with one string.
        assertEquals("Description=d;ExtensionName=Demo;Id=" + APP_ID + ";Permissions=[tabs];ShortName=Demo;UpdateUrl=;Version=1.0;",
                sorted(chrome.getJSONObject("manifest")));
        assertEquals("icon128.png", chrome.getString("img_file"));
        assertTrue(ASKED.contains("/pkg/ext.crx"), "store redirect followed");
        assertFiles("manifest.json", "messages.json", "icon128.png");
        // Only extracted files stay; the downloaded package and its zip form are removed.
        assertFalse(new File(dir.toFile(), "extension.crx").exists() || new File(dir.toFile(), "extension.zip").exists());

        // Browser type 2 takes its package from xpi_url, and the signature file is extracted next
        // to the other files.
        JSONObject firefox = new CrxHandler().handleCrxToBeDistributedFromWebStore(request(2).put("xpi_url", base + "/pkg/ext.xpi"));
        assertEquals("Demo", firefox.getJSONObject("manifest").getString("ExtensionName"));
        assertEquals(dir + File.separator + "mozilla.rsa", firefox.getString("mozilla_rsa_file"));
        assertFiles("mozilla.rsa");
        assertFalse(new File(dir.toFile(), "extension.xpi").exists() || new File(dir.toFile(), "extension.zip").exists());

        // Type 5 reads its metadata from the product details page and downloads the thumbnail as
        // icon.png.
        JSONObject edge = new CrxHandler().handleCrxToBeDistributedFromWebStore(request(5));
        JSONObject manifest = edge.getJSONObject("manifest");
        assertEquals("Demo|d|1.0|[\"tabs\"]|" + APP_ID, manifest.getString("ExtensionName") + "|" + manifest.getString("Description")
                + "|" + manifest.getString("Version") + "|" + manifest.getJSONArray("Permissions") + "|" + manifest.getString("Id"));
        assertEquals("icon.png", edge.getString("img_file"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dir.resolve("icon.png")));
    }

    @Test
    void inHouseZipPackagedAsCrxWithComputedId() throws Exception {
        Path zip = dir.resolve("upload.zip");
        Files.write(zip, zip("img/a.png", "png"));
        JSONObject result = new CrxHandler().handleCrxToBeDistributedInHouse(new JSONObject()
                .put("collection_path", dir.toString()).put("zip_path", zip.toString()));

        // The in-house package is read as a CRX2 layout: magic, version 2, key length, signature
        // length, then the key at offset 16.
        ByteBuffer crx = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("extension.crx"))).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        crx.get(magic);
        assertEquals("Cr24", new String(magic));
        assertEquals(2, crx.getInt());
        byte[] key = new byte[crx.getInt()];
        // Skips the signature length; only the key is checked.
        crx.getInt();
        crx.get(16, key);
        // Throws unless the key bytes are an X.509-encoded RSA public key.
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        StringBuilder id = new StringBuilder();
        // The expected id is the first 16 bytes of the key's SHA-256, each nibble mapped to a
        // letter from a to p; e.g. byte 0x3f gives "dp".
        for (byte b : Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16)) {
            id.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
        }
        assertEquals(id.toString(), result.getString("Id"));
        assertEquals("Demo", result.getJSONObject("manifest").getString("ExtensionName"));
        assertTrue(Files.exists(dir.resolve("manifest/manifest.json")));
        // The icon under img/ may be written either at the root or under manifest.
        assertTrue(Files.exists(dir.resolve("a.png")) || Files.exists(dir.resolve("manifest/a.png")));
    }

    @Test
    void missingExtensionFailedDownloadAndUnknownBrowserGiveErrors() throws Exception {
        int closed;
        // Binding to a free port and closing it at once leaves a port where connections are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String down = "http://localhost:" + closed;
        // A missing package on a live server gives BSP_EXT0001, an unreachable host BSP_EXT0002,
        // and a server error on the xpi BSP_EXT0003.
        assertCode("BSP_EXT0001", () -> handle(request(1).put("type", "hosted").put("crx_hosted_path", base + "/pkg/none.crx")));
        assertCode("BSP_EXT0002", () -> handle(request(1).put("type", "hosted").put("crx_hosted_path", down + "/x.crx")));
        assertCode("BSP_EXT0003", () -> handle(request(2).put("xpi_url", base + "/boom")));
        // An unknown Edge app id also gives BSP_EXT0001, after the handler has also requested the
        // insider-addons path.
        assertCode("BSP_EXT0001", () -> handle(request(5).put("app_id", "zzzz")));
        assertTrue(ASKED.contains("/insider-addons/getproductdetails/zzzz"), "fallback store URL tried");
        // Restored in finally so later tests reach the server again.
        System.setProperty("bmp.edge.store.url", down);
        try {
            assertCode("BSP_EXT0002", () -> handle(request(5)));
        } finally {
            System.setProperty("bmp.edge.store.url", base);
        }
        // Browser type 3 fails with COM0014.
        assertCode("COM0014", () -> handle(request(3)));
    }

    /**
     * A web-store request for APP_ID; tests override fields with put.
     */
    JSONObject request(int browserType) {
        return new JSONObject().put("browser_type", browserType).put("type", "web_store").put("app_id", APP_ID)
                .put("collection_path", dir.toString());
    }

    static void handle(JSONObject request) throws Exception {
        new CrxHandler().handleCrxToBeDistributedFromWebStore(request);
    }

    static void assertCode(String code, Executable call) {
        assertEquals(code, assertThrows(APIHTTPException.class, call).toJSONObject().getString("error_code"));
    }

    void assertFiles(String... names) {
        for (String name : names) {
            assertTrue(Files.exists(dir.resolve(name)), name);
        }
    }

    static String sorted(JSONObject json) {
        StringBuilder s = new StringBuilder();
        // TreeMap orders the keys, and values print through toString, so a list shows as [tabs].
        new TreeMap<>(json.toMap()).forEach((k, v) -> s.append(k).append('=').append(v).append(';'));
        return s.toString();
    }

    /** An extension zip: manifest (named through messages.json) and icon, plus the given entry. */
    static byte[] zip(String extraName, String extra) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Map<String, String> entries = new LinkedHashMap<>();
            // The name is a __MSG_appName__ placeholder while messages.json uses the key AppName.
            // The expected name Demo therefore shows the lookup ignores case.
            entries.put("manifest.json", "{\"name\":\"__MSG_appName__\",\"version\":\"1.0\",\"description\":\"d\","
                    + "\"permissions\":[\"tabs\"],\"icons\":{\"128\":\"" + (extraName.startsWith("img") ? extraName : "icon128.png") + "\"}}");
            entries.put("_locales/en/messages.json", "{\"AppName\":{\"message\":\"Demo\"}}");
            entries.put(extraName, extra);
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes());
            }
        }
        return out.toByteArray();
    }

    static byte[] le(String magic, int... ints) {
        // Reserves exactly four bytes for the magic, so a magic of any other byte length overflows
        // or leaves a gap; each int takes four little-endian bytes.
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * ints.length).order(ByteOrder.LITTLE_ENDIAN).put(magic.getBytes());
        for (int i : ints) {
            b.putInt(i);
        }
        return b.array();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
