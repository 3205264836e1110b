package com.me.bmp.agent.handlers.command;

import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.util.BSPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebActivityCommandResponseHandler {

	/**
	 * Any exception, including a missing CommandResponse, ResponseData or BrowserHistory, is
	 * logged to BMPInventoryLogger and swallowed. Browser entries after a failing one are not
	 * processed.
	 */
	public void processResponse(JSONObject responseData) {
		
		try {
			
			JSONObject command_response = responseData.getJSONObject("CommandResponse").getJSONObject("ResponseData");
			JSONArray browserHistory = command_response.optJSONArray("BrowserHistory");
			for (int i = 0; i < browserHistory.length(); i++)
			{
				this.addOrUpdateDomainDetails(browserHistory.getJSONObject(i), responseData.getLong("RESOURCE_ID"));
			}
		}
		catch (final Exception ex)
		{
			Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, "Exception while updating domain details", ex);
		}
	}


/**
 * initializeUserActivityDO runs first for each entry. The shared useractivitydo is persisted last,
 * and only when it is not empty.
 */
private void addOrUpdateDomainDetails(JSONObject browserdetails,Long resourceID) throws Exception
{
	BMPInvDataPopulator.getInstance().setCustomerID(resourceID);
	BMPInvDataPopulator.getInstance().initializeUserActivityDO(browserdetails,resourceID);	
	if(browserdetails.has("Domains"))
	{	
		JSONArray domainsArray=browserdetails.optJSONArray("Domains");
		for(int k=0;k<domainsArray.length();k++) 
			{
			   JSONObject domainDetails = domainsArray.getJSONObject(k);
			   // Each domain object is changed in place, so it carries its browser's BrowserType
			   // before it is stored.
			   domainDetails.put("browser_type", browserdetails.get("BrowserType"));
			   BMPInvDataPopulator.getInstance().addOrUpdateDomainDetail(resourceID,domainDetails);
			}
	} 
	if(browserdetails.has("Downloads"))
	{
		// Downloads get the same BrowserType value, stored under BrowserId.
		browserdetails.put("BrowserId", browserdetails.get("BrowserType"));
		BMPInvDataPopulator.getInstance().addDownloads(resourceID,browserdetails);
	}
	if(!BMPInvDataPopulator.useractivitydo.isEmpty()){BSPUtil.getPersistence().update(BMPInvDataPopulator.useractivitydo);}   
}
}
