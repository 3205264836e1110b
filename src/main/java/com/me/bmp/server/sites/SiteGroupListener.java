/*
 * Default listener for web-domain group changes; it only writes the group's JSON to the
 * configuration logger at INFO.
 */
package com.me.bmp.server.sites;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Told when a web-domain group changes ({group_id}).
 */
public class SiteGroupListener {

    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");

    public void groupModified(JSONObject group) {
        LOGGER.info("Web domain group modified: " + group);
    }
}
