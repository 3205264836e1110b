/*
 * Handles one agent poll. It stamps the agent's ManagedResourceBsp row with the contact time, and
 * with a post-installation reset when one is due. It passes a web-activity answer to that answer's
 * handler and drops the answered command from the agent's queue in BMPCommandRepository. It then
 * replies with the UUIDs still queued, oldest first.
 */
package com.me.bmp.agent.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.me.bmp.agent.handlers.command.WebActivityCommandResponseHandler;
import com.me.bmp.server.agent.PostInstallationHandler;
import com.me.bmp.server.command.BMPCommandRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An agent's command request: {"RESOURCE_ID":id} and, when it answers a command,
 * "CommandResponse":{"CommandUUID":uuid,"RequestType":type,"ResponseData":{...}}. The answered
 * command leaves the agent's queue; the reply lists the commands still queued for it:
 * {"RESOURCE_ID":id,"Commands":[{"CommandUUID":uuid,"RequestType":type}]}.
 */
public class BMPCommandRequestHandler {

    /**
     * Matched case-insensitively against the answer's request type.
     */
    public static final String WEB_ACTIVITY = "WebActivity";
    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Any failure propagates to the caller, including a missing RESOURCE_ID. The contact time is
     * written before the answer is handled, so that write has already happened when handling
     * fails.
     */
    public String processRequest(JSONObject request) throws Exception {
        Long resourceId = request.getLong("RESOURCE_ID");
        PostInstallationHandler postInstallation = PostInstallationHandler.getInstance();
        UpdateQuery lastContact = new UpdateQueryImpl("ManagedResourceBsp");
        if (postInstallation.checkPostInstallation(resourceId)) {
            LOGGER.log(Level.INFO, "Post-installation step for resource {0}", resourceId);
            postInstallation.addPostInstallationCommand(resourceId);
            // The step runs once: a row enabled again (22) then stands at 21, as a new row does.
            lastContact.setUpdateColumn("INSTALLATION_STATUS", 21);
        }
        // The agent's last contact, which the scan-status view filters on.
        lastContact.setUpdateColumn("LAST_ACCESS_TIME", System.currentTimeMillis());
        lastContact.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataAccess.update(lastContact);
        BMPCommandRepository repository = BMPCommandRepository.getInstance();
        JSONObject commandResponse = request.optJSONObject("CommandResponse");
        if (commandResponse != null) {
            // Without RequestType the UUID is taken as the type, so an answer whose UUID is just
            // "WebActivity" still reaches the web-activity handler.
            String requestType = commandResponse.optString("RequestType", commandResponse.optString("CommandUUID"));
            if (WEB_ACTIVITY.equalsIgnoreCase(requestType)) {
                // The whole request goes to the handler, in the same shape updateBrowserHistory
                // builds: RESOURCE_ID beside CommandResponse.
                new WebActivityCommandResponseHandler().processResponse(request);
            }
            // The command is cleared only after the handler returns. If the handler throws, the
            // command stays queued and is listed again on the next poll.
            if (commandResponse.has("CommandUUID")) {
                repository.clearCommandFromDevice(String.valueOf(resourceId), resourceId, commandResponse.getString("CommandUUID"));
            }
        }
        JSONArray commands = new JSONArray();
        // Read after the clear, whose delete drops this computer's cached queue, so the answered
        // command is not listed back.
        for (String commandUUID : repository.getDeviceCommands(resourceId)) {
            // The type is the UUID's text before the first ";": "Scan" gives "Scan" and
            // "Scan;Collection=7" also gives "Scan".
            commands.put(new JSONObject().put("CommandUUID", commandUUID).put("RequestType", commandUUID.split(";")[0]));
        }
        return new JSONObject().put("RESOURCE_ID", resourceId).put("Commands", commands).toString();
    }
}
