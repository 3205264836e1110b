// Stand-in for the on-premise integration with this server: the integration details come from
// <server.home>/conf/BrowserManager/bsp-integration.properties (bsp_enable, bsp_host, bsp_port, bsp_protocol);
// updateIntegrationConf replaces the marker regex in an integration conf file with the server's address.
package com.me.dconpremise.integration.browsersecurityplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class BSPIntegUtil {

    private static BSPIntegUtil instance;

    public static synchronized BSPIntegUtil getInstance() {
        if (instance == null) {
            instance = new BSPIntegUtil();
        }
        return instance;
    }

    public JSONObject getBSPServerDetails() throws Exception {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "server-home"), "conf/BrowserManager/bsp-integration.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        JSONObject details = new JSONObject();
        details.put("bsp_enable", Boolean.parseBoolean(props.getProperty("bsp_enable", "false")));
        details.put("bsp_host", props.getProperty("bsp_host", "localhost"));
        details.put("bsp_port", props.getProperty("bsp_port", System.getProperty("bmp.port", "9020")));
        details.put("bsp_protocol", props.getProperty("bsp_protocol", "http"));
        return details;
    }

    /** {replacements:{host, protocol}, regex, integration_file}: each match of regex becomes protocol://host. */
    public void updateIntegrationConf(JSONObject request) throws Exception {
        File file = new File(request.getString("integration_file"));
        if (!file.exists()) {
            return;
        }
        JSONObject replacements = request.getJSONObject("replacements");
        String address = replacements.getString("protocol") + "://" + replacements.getString("host");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String updated = text.replaceAll(request.getString("regex"), Matcher.quoteReplacement(address));
        if (!updated.equals(text)) {
            Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
        }
    }
}
