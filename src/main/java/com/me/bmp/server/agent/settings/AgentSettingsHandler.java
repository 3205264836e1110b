/*
 * Stores a customer's agent settings as per-customer BSP parameters and regenerates the
 * agent-settings.json file that mirrors them. updateAgentSettings writes each of the three groups
 * present in the request. It then reads every value back through getAgentSettings and writes that
 * result under the customer's client data directory, so the file holds the stored values rather
 * than the raw request. generateAgentSettingsForAllCustomers feeds each customer's current
 * settings back through updateAgentSettings to rebuild each file.
 */
package com.me.bmp.server.agent.settings;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentSettingsHandler {
    public static void updateAgentSettings(JSONObject request) {
        try {
            // getLong throws when customer_id is missing. Like every failure in this method, it is
            // only logged at WARNING, so callers cannot tell that the update failed.
            Long customerId = request.getLong("customer_id");
            JSONObject json = request.optJSONObject("service_settings");
            if (json != null) {
                // Within a present group, a missing key falls back to a default: 1 for the four
                // service flags and the three browser extensions, 0 for BHO and web tracking. A
                // group that is absent leaves its stored values untouched. Example:
                // service_settings given as an empty object sets all four service flags to 1.
                BSPUtil.addOrUpadteBSPParamsToCustRel("disable_ntfs_access_time_bsp", json.optString("disable_ntfs_access_time_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("disable_agent_uninstall_bsp", json.optString("disable_agent_uninstall_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("disable_agent_modify_bsp", json.optString("disable_agent_modify_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("disable_agent_stop_service_bsp", json.optString("disable_agent_stop_service_bsp", "1"), customerId);
            }
            json = request.optJSONObject("extension_settings");
            if (json != null) {
                BSPUtil.addOrUpadteBSPParamsToCustRel("chrome_extension_bsp", json.optString("chrome_extension_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("firefox_extension_bsp", json.optString("firefox_extension_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("edge_extension_bsp", json.optString("edge_extension_bsp", "1"), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("enable_bho_bsp", json.optString("enable_bho_bsp", "0"), customerId);
            }
            // This group key must match the one getAgentSettings writes, because
            // generateAgentSettingsForAllCustomers passes that output back in here.
            json = request.optJSONObject("comman_settings");
            if (json != null) {
                BSPUtil.addOrUpadteBSPParamsToCustRel("enable_web_tracking_bsp", json.optString("enable_web_tracking_bsp", "0"), customerId);
            }
            JSONObject jsonObject = getAgentSettings(customerId);
            // Reached only when every parameter write has succeeded; an exception earlier skips
            // the file and leaves it as it was.
            String filePath = BSPMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "agent" + File.separator + "agent-settings.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, jsonObject.toString().getBytes());
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception while updating agent settings", e);
        }
    }
    /**
     * Builds the same three-group shape that updateAgentSettings reads, so its output can be
     * passed straight back in.
     */
    public static JSONObject getAgentSettings(Long customerId) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject serviceJson = new JSONObject();
        serviceJson.put("disable_ntfs_access_time_bsp", BSPUtil.getBSPParamsToCustRelFromDB("disable_ntfs_access_time_bsp", customerId));
        serviceJson.put("disable_agent_uninstall_bsp", BSPUtil.getBSPParamsToCustRelFromDB("disable_agent_uninstall_bsp", customerId));
        serviceJson.put("disable_agent_modify_bsp", BSPUtil.getBSPParamsToCustRelFromDB("disable_agent_modify_bsp", customerId));
        serviceJson.put("disable_agent_stop_service_bsp", BSPUtil.getBSPParamsToCustRelFromDB("disable_agent_stop_service_bsp", customerId));
        response.put("service_settings", serviceJson);
        JSONObject extensionJson = new JSONObject();
        extensionJson.put("chrome_extension_bsp", BSPUtil.getBSPParamsToCustRelFromDB("chrome_extension_bsp", customerId));
        extensionJson.put("firefox_extension_bsp", BSPUtil.getBSPParamsToCustRelFromDB("firefox_extension_bsp", customerId));
        extensionJson.put("edge_extension_bsp", BSPUtil.getBSPParamsToCustRelFromDB("edge_extension_bsp", customerId));
        extensionJson.put("enable_bho_bsp", BSPUtil.getBSPParamsToCustRelFromDB("enable_bho_bsp", customerId));
        response.put("extension_settings", extensionJson);
        JSONObject commanJson = new JSONObject();
        commanJson.put("enable_web_tracking_bsp", BSPUtil.getBSPParamsToCustRelFromDB("enable_web_tracking_bsp", customerId));
        response.put("comman_settings", commanJson);
        return response;
    }
    public static void generateAgentSettingsForAllCustomers() {
        try {
            List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
            for (int i = 0; i < customers.size(); i++) {
                Properties customerProp = (Properties) customers.get(i);
                // Each customer's current values go back through updateAgentSettings, which stores
                // them again and rewrites that customer's file. A failure inside
                // updateAgentSettings is logged there and the loop continues. An exception thrown
                // here, such as from the cast or from getAgentSettings, ends the loop for the
                // remaining customers.
                Long customerId = (Long) customerProp.get("CUSTOMER_ID");
                JSONObject json = getAgentSettings(customerId);
                json.put("customer_id", customerId);
                AgentSettingsHandler.updateAgentSettings(json);
            }
        } catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception while creating agent-settings.json.", ex);
        }
    }
}
