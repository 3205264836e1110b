package com.me.bmp.server.agent.notificationserver;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wakes agents so that they fetch their commands. This server has no notification channel to the
 * agents, so each notification is recorded (table AgentNotification and a log line); the agents
 * fetch their commands when they next contact the server.
 */
public class NotificationHandler {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    private static NotificationHandler instance = null;

    public static synchronized NotificationHandler getInstance() {
        if (instance == null) {
            instance = new NotificationHandler();
        }
        return instance;
    }

    /**
     * props: "command" (install, scan, profile ...) and "resource_id" (the list of computers).
     */
    public void sendNotification(Properties props) {
        LOGGER.log(Level.INFO, "Notification {0} for resources {1}", new Object[]{props.get("command"), props.get("resource_id")});
        try {
            DataObject dO = DataAccess.constructDataObject();
            Row row = new Row("AgentNotification");
            row.set("COMMAND", String.valueOf(props.get("command")));
            row.set("RESOURCE_IDS", String.valueOf(props.get("resource_id")));
            row.set("NOTIFIED_TIME", System.currentTimeMillis());
            dO.addRow(row);
            DataAccess.add(dO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot record the notification", ex);
        }
    }
}
