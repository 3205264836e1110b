// Stand-in for the on-premise server history: records each shutdown as the server parameter server_shutdown_time.
package com.me.devicemanagement.onpremise.server.service;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Logger;

public class DCServerBuildHistoryProvider {

    private static DCServerBuildHistoryProvider instance;

    public static synchronized DCServerBuildHistoryProvider getInstance() {
        if (instance == null) {
            instance = new DCServerBuildHistoryProvider();
        }
        return instance;
    }

    public void updateDCServerShutdown() {
        String now = String.valueOf(System.currentTimeMillis());
        SyMUtil.updateSyMParameter("server_shutdown_time", now);
        Logger.getLogger(DCServerBuildHistoryProvider.class.getName()).info("Server shutdown recorded at " + now);
    }
}
