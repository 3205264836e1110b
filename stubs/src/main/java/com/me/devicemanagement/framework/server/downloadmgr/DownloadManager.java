// Stand-in for the framework's download manager: a GET over HttpURLConnection (redirects
// followed, also across http/https) or a file: URL, saved to the destination file.
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {

    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadStatus downloadFile(String url, String destFile) {
        try {
            URLConnection conn = open(url, "GET");
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return new DownloadStatus(code, url, ((HttpURLConnection) conn).getResponseMessage());
                }
            }
            File dest = new File(destFile).getAbsoluteFile();
            dest.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new DownloadStatus(DownloadStatus.SUCCESS, url, "downloaded to " + destFile);
        } catch (java.io.FileNotFoundException ex) {
            return new DownloadStatus(404, url, ex.getMessage());
        } catch (IOException | IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "Download failed: " + url, ex);
            return new DownloadStatus(DownloadStatus.CONNECTION_FAILED, url, ex.toString());
        }
    }

    /** Opens the URL; HTTP redirects are followed by hand, as HttpURLConnection won't change protocol. */
    public static URLConnection open(String url, String method) throws IOException {
        for (int hops = 0; ; hops++) {
            URLConnection conn = new URL(url).openConnection();
            if (!(conn instanceof HttpURLConnection)) {
                return conn;
            }
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setRequestMethod(method == null ? "GET" : method);
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(15000);
            http.setReadTimeout(60000);
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code / 100 != 3 || location == null || hops >= 10) {
                return http;
            }
            url = new URL(new URL(url), location).toString();
            http.disconnect();
        }
    }
}
