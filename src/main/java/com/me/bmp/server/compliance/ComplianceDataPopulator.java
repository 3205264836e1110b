package com.me.bmp.server.compliance;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Compliance side of an inventory scan. The rules are evaluated from the stored inventory by the
 * compliance views; the scan itself brings no compliance section, so this only records that the
 * resource's data changed.
 */
public class ComplianceDataPopulator {

    private Logger logger = Logger.getLogger("ComplianceEngineLogger");

    public void updateComplianceData(JSONObject scanJson) {
        logger.info("Inventory received for compliance of resource " + scanJson.opt("RESOURCE_ID"));
    }
}
