package com.me.bmp.server.agent.serverInfoJSON;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Writes the server information that agents download to reach this server:
 * <global client data>/agent/server-info.json.
 */
public class AgentServerInfoCreation {

    private static final Logger LOGGER = Logger.getLogger("BMPServiceLogger");

    /**
     * Writes this machine's host name, bmp.port, http and /bmp (the service passes empty props). Failures
     * are logged.
     */
    public void createServerInfoJSON(Properties props) {
        try {
            JSONObject info = new JSONObject();
            info.put("server_name", InetAddress.getLocalHost().getCanonicalHostName());
            info.put("server_port", Integer.parseInt(System.getProperty("bmp.port", "9020")));
            info.put("protocol", "http");
            info.put("context", "/bmp");
            info.put("generated_time", System.currentTimeMillis());
            String file = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "agent" + File.separator + "server-info.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(file, info.toString().getBytes("UTF-8"));
            LOGGER.log(Level.INFO, "Server info for agents written to {0}", file);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot write the server info for agents", ex);
        }
    }
}
