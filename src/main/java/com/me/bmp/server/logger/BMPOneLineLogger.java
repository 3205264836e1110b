/*
 * Logs agent command requests and replies at INFO on the BMPOneLineLogger logger through one
 * lazily created shared instance; each message is a single line whose {0} placeholder is filled
 * with the JSON's text.
 */
package com.me.bmp.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Writes each agent command request and each reply as one log line.
 */
public class BMPOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("BMPOneLineLogger");
    private static BMPOneLineLogger instance = null;

    public static synchronized BMPOneLineLogger getInstance() {
        if (instance == null) {
            instance = new BMPOneLineLogger();
        }
        return instance;
    }

    public void addAgentCommandRequestLog(JSONObject request) {
        LOGGER.log(Level.INFO, "AGENT-COMMAND-REQUEST {0}", request);
    }

    public void addAgentCommandResponseLog(JSONObject response) {
        LOGGER.log(Level.INFO, "AGENT-COMMAND-RESPONSE {0}", response);
    }
}
