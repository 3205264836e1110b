// Stand-in for the framework's download status: 0 success, the HTTP status on an HTTP error,
// 10008 when the server could not be reached.
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {

    public static final int SUCCESS = 0;
    public static final int CONNECTION_FAILED = 10008;

    private final int status;
    private final String url;
    private final String message;

    public DownloadStatus(int status, String url, String message) {
        this.status = status;
        this.url = url;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DownloadStatus{status=" + status + ", url=" + url + ", message=" + message + "}";
    }
}
