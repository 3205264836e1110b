package com.me.bmp.server.addonmanagement;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.util.JSONUtil;
import com.me.mdm.http.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOnManagementWrapper
{

	/**
	 * This renames the addon fields to profile and payload field names. The given object is
	 * changed in place and returned.
	 */
	public static JSONObject toJSONFromRouterRequest(JSONObject json) throws HttpException,com.adventnet.persistence.DataAccessException,JSONException{
			JSONObject requestJSON= json;
			JSONObject headerJSON=requestJSON.getJSONObject("msg_header");
			JSONObject idJSON=headerJSON.getJSONObject("resource_identifier");
			if(idJSON.has("manage_addon_id")){
				JSONUtil.renameKey(idJSON, "manage_addon_id", "profile_id");
			}
			if(idJSON.has("addon_payload_id")){
				JSONUtil.renameKey(idJSON, "addon_payload_id", "payload_id");
			}
			headerJSON.put("resource_identifier",idJSON);
			requestJSON.put("msg_header",headerJSON);
			if(requestJSON.has("msg_body"))
			{
				JSONObject msgbody=requestJSON.getJSONObject("msg_body");
				// PROFILE_TYPE is always set when msg_body is present, and it overwrites any value
				// the caller sent.
				msgbody.put("PROFILE_TYPE",64025);
				if(msgbody.has("MANAGE_ADDON_NAME")){
					JSONUtil.renameKey(msgbody, "MANAGE_ADDON_NAME", "PROFILE_NAME");
				}
				if(msgbody.has("MANAGE_ADDON_DESCRIPTION")){
					JSONUtil.renameKey(msgbody, "MANAGE_ADDON_DESCRIPTION", "PROFILE_DESCRIPTION");
				}

				if(msgbody.has("ADDON_PAYLOADS"))
				{
					JSONUtil.renameKey(msgbody, "ADDON_PAYLOADS", "PAYLOADS");

					// PAYLOAD_TYPE is derived only when PAYLOADS has none of these three keys.
					// BROWSER_TYPE must then be present and an int, or getInt throws
					// JSONException. Any value other than 1, 2 or 5 falls to the last branch.
					if(!(msgbody.getJSONObject("PAYLOADS").has("MANAGE_CHROME_ADDONS")) && !(msgbody.getJSONObject("PAYLOADS").has("MANAGE_IE_ADDONS")) && !(msgbody.getJSONObject("PAYLOADS").has("CHROMIUM_EDGE_ADDONS_PAYLOAD") ))
					{
						if(msgbody.getJSONObject("PAYLOADS").getInt("BROWSER_TYPE")==1){
							msgbody.getJSONObject("PAYLOADS").put("PAYLOAD_TYPE",64125);
						}
						else if(msgbody.getJSONObject("PAYLOADS").getInt("BROWSER_TYPE")==2){
							msgbody.getJSONObject("PAYLOADS").put("PAYLOAD_TYPE",64127);
						}
						else if(msgbody.getJSONObject("PAYLOADS").getInt("BROWSER_TYPE")==5){
							msgbody.getJSONObject("PAYLOADS").put("PAYLOAD_TYPE",64907);
						}
						else{
							msgbody.getJSONObject("PAYLOADS").put("PAYLOAD_TYPE",64126);
						}
					}
				}
			}
			return requestJSON;
	 }

	/**
	 * This renames the response fields for the caller and changes the object in place. The output
	 * keys keep the exact casing written here.
	 */
	public static JSONObject toJSONFromRouterResponse(JSONObject json) throws JSONException{
		if(json.has("PROFILE_NAME")){
			JSONUtil.renameKey(json, "PROFILE_NAME", "manage_addOn_name");
		}
		if(json.has("PROFILE_ID")){
			JSONUtil.renameKey(json, "PROFILE_ID", "manage_addOn_id");
		}
		if(json.has("PROFILE_DESCRIPTION")){
			JSONUtil.renameKey(json, "PROFILE_DESCRIPTION", "manage_addon_description");
		}
		if(json.has("payloads")){
			JSONUtil.renameKey(json, "payloads", "addon_payloads");
		}
		return json;
	}
}
