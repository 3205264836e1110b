// Stand-in for the framework's SyMUtil: general server utilities (HTTP requests, the persistence handle, the server
// parameters kept in the stand-in table SyMParams).
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class SyMUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    /** The parameter's value, or null when it is unset. */
    public static String getSyMParameter(String name) {
        return (String) StandInSql.value("SELECT PARAM_VALUE FROM SyMParams WHERE PARAM_NAME = ?", name);
    }

    public static void updateSyMParameter(String name, String value) {
        if (StandInSql.update("UPDATE SyMParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ?", value, name) == 0) {
            StandInSql.update("INSERT INTO SyMParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", name, value);
        }
    }

    /**
     * Runs the request over HttpURLConnection (redirects followed; file: URLs read as 200).
     * An unreachable server gives status 200, no headers and the body {"ERROR_CODE":80007}.
     */
    public static DMHttpResponse executeDMHttpRequest(DMHttpRequest request) {
        DMHttpResponse response = new DMHttpResponse();
        try {
            URLConnection conn = DownloadManager.open(request.url, request.method);
            response.status = conn instanceof HttpURLConnection ? ((HttpURLConnection) conn).getResponseCode() : 200;
            InputStream in = response.status >= 400 ? ((HttpURLConnection) conn).getErrorStream() : conn.getInputStream();
            response.responseHeaders = conn.getHeaderFields();
            if (in != null) {
                try (InputStream body = in) {
                    response.responseBodyAsString = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (FileNotFoundException ex) {
            response.status = 404;
        } catch (IOException | IllegalArgumentException ex) {
            response.status = 200;
            response.responseHeaders = null;
            response.responseBodyAsString = "{\"ERROR_CODE\":80007}";
        }
        return response;
    }
}
