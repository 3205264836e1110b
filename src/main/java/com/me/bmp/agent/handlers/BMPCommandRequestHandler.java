package com.me.bmp.agent.handlers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers an agent's command request. Minimal version so that BMPServerServlet compiles; the
 * command channel (queued commands, command responses) belongs to the agent-commands work: until
 * it is joined no command is queued, and the answer lists none.
 */
public class BMPCommandRequestHandler {

    public String processRequest(JSONObject request) {
        return new JSONObject().put("Commands", new JSONArray()).toString();
    }
}
