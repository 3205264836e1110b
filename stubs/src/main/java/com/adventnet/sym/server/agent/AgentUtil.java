// Stand-in for the host framework's agent utilities: the agents' component settings are recorded in the server
// parameter agent_component_settings (the two values given, comma separated) for the agents to pick up.
package com.adventnet.sym.server.agent;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentUtil {

    private static final Logger LOGGER = Logger.getLogger(AgentUtil.class.getName());

    public void updateComponentSettings(String first, String second) {
        SyMUtil.updateSyMParameter("agent_component_settings", first + "," + second);
        LOGGER.log(Level.INFO, "Agent component settings: {0},{1}", new Object[]{first, second});
    }
}
