/*
 * Applies an agent settings update for the current customer and adds an event log entry for each
 * of the web-tracking and BHO flags whose stored value changed. Both flags are read before and
 * after AgentSettingsHandler writes the update, and the two readings are compared ignoring case.
 * addEventLog builds each entry from the event id, the remarks, the customer and the logged-in
 * user.
 */
package com.me.bmp.server.agent.settings;

import com.adventnet.i18n.I18N;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.APIUtil;

import org.json.JSONObject;

public class AgentSettingsFacade {
    public void updateAgentSettings(JSONObject message) throws Exception {

        JSONObject msg_body = message.getJSONObject("msg_body");
        msg_body = new APIUtil().wrapServerJSONToUserJSON(msg_body);
        Long cutomerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Captured before the update so they can be compared with the values read afterwards.
        String webHistoryDB = BSPUtil.getBSPParamsToCustRelFromDB("enable_web_tracking_bsp", cutomerId);
        String bhoDB = BSPUtil.getBSPParamsToCustRelFromDB("enable_bho_bsp", cutomerId);
        msg_body.put("customer_id", cutomerId);
        AgentSettingsHandler.updateAgentSettings(msg_body);
        
        JSONObject json = new JSONObject();
        String webHistory = BSPUtil.getBSPParamsToCustRelFromDB("enable_web_tracking_bsp", cutomerId);
        // Example: stored web tracking goes from 0 to 1, so the values differ and event 50302 is
        // logged with the enabled remark. From 1 to 1 nothing is logged. After a change, any value
        // other than 1 counts as disabled.
        if(!webHistoryDB.equalsIgnoreCase(webHistory)) {
            if(webHistory.equalsIgnoreCase("1")) {
                json.put("event_id", String.valueOf(50302));
                json.put("remarks", I18N.getMsg("bmp.admin.webHistoryEnabled"));
            } else {
                json.put("event_id", String.valueOf(50302));
                json.put("remarks", I18N.getMsg("bmp.admin.webHistoryDisabled"));
            }
            addEventLog(json);
        }
        // json is reused. When both flags change, the BHO id and remarks overwrite the
        // web-tracking ones, which have already been logged.
        String bho = BSPUtil.getBSPParamsToCustRelFromDB("enable_bho_bsp", cutomerId);
        if(!bhoDB.equalsIgnoreCase(bho)) {
            if(bho.equalsIgnoreCase("1")) {
                json.put("event_id", String.valueOf(50303));
                json.put("remarks", I18N.getMsg("bmp.admin.bhoEnabled"));
            } else {
                json.put("event_id", String.valueOf(50303));
                json.put("remarks", I18N.getMsg("bmp.admin.bhoDisabled"));
            }
            addEventLog(json);
        }
    }
    public JSONObject getAgentSettings(JSONObject message) throws Exception {
        return AgentSettingsHandler.getAgentSettings(CustomerInfoUtil.getInstance().getCustomerId());
    }
    
    public void addEventLog(JSONObject json) throws Exception 
    {
        JSONObject logEntryJSON = new JSONObject();
        logEntryJSON.put("event_id", json.getString("event_id"));
        logEntryJSON.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        logEntryJSON.put("remarks", json.getString("remarks"));
        logEntryJSON.put("user_name", DMUserHandler.getDCUser(DMUserHandler.getLoginId()));
        BMPEventLogHandler.getInstance().BMPEventLogEntry(logEntryJSON);
    }
}
