// Stand-in for the on-premise web-server settings used to fill the web-server conf templates: the keys of
// <server.home>/conf/websettings.conf, with the HTTP port from bmp.port.
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class WebServerUtil {

    public static Properties getWebServerSettings() throws Exception {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "server-home"), "conf" + File.separator + "websettings.conf");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        props.setProperty("http.port", System.getProperty("bmp.port", "9020"));
        return props;
    }

    public static String getServerHomeCanonicalPath() throws Exception {
        return new File(System.getProperty("server.home", "server-home")).getCanonicalPath();
    }

    /** Adds basic_auth: the web-server directive line, empty when basic authentication is off. */
    public static void setBasicAuth(Properties props) {
        boolean enabled = Boolean.parseBoolean(props.getProperty("basic.auth.enabled", "false"));
        props.setProperty("basic_auth", enabled ? "auth_basic \"Restricted\";" : "");
    }

    /** Adds gzip_types: the content types the web server compresses. */
    public static void includeGzipCompressionFiles(Properties props) {
        props.setProperty("gzip_types", props.getProperty("gzip.types", "text/plain text/css application/json application/javascript"));
    }
}
