/*
 * Applies free-edition limits to BSP-managed computers through a single shared handler.
 * updateFreeEditionComputerDetails receives the device IDs to keep. If their count fits the
 * licensed computer limit, it sets those computers' managed status to 61 and removes every other
 * computer. It also deletes their BSP rows and then refreshes agent component settings.
 * updateFreeEditionComputerDetailsForDCAddOn marks the given computers for add-ons and sends a
 * BrowserSecurity status-2 request for them. Both methods log exceptions and return their current
 * flag instead of throwing.
 */
package com.me.bmp.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeEditionHandler extends
		com.me.devicemanagement.framework.server.license.FreeEditionHandler {
	
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
	 */
	private static FreeEditionHandler freeedition = null;
	Logger logger = Logger.getLogger("BSPLicenseLogger");
	
	private FreeEditionHandler() {
		
	}
	
	public static synchronized FreeEditionHandler getInstance() {
		if (freeedition == null) {
			freeedition = new FreeEditionHandler();
		}
		return freeedition;
	}
	
	@Override
	public boolean updateFreeEditionComputerDetails(JSONArray device_ids)
			throws Exception {
		boolean updated = false;
		try {
			// Read before the main work because removeComputers needs the acting user's ID.
			Long currentlyLoggedInUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			if (device_ids != null) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				String noOfComps = new BMPLicenseImpl().getNoOfComputersManaged();
				// Example: a limit of "25" with 30 IDs returns false and changes nothing.
				// "unlimited" in any case skips the check. Any other non-numeric value makes
				// parseInt throw, which is caught below, and the method returns false.
				if(!noOfComps.equalsIgnoreCase("unlimited")&& device_ids.length()>Integer.parseInt(noOfComps))
				{
					updated = false;
				}
				else{
					Criteria crit = null;
					// With an empty array this block is skipped and crit stays null, so the later
					// resource lookup is called with a null criteria.
					if (device_ids.length() > 0) {
						logger.log(Level.INFO, "computerArr.length :"+device_ids.length());
						if(device_ids.length()>0)
						{
							Criteria criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"), JSONUtil.getInstance().convertLongJSONArrayTOList(device_ids).toArray(), QueryConstants.IN);
							// The incoming IDs are first resolved through SoMUtil. The status
							// update and the later removal use this resolved list, not the raw
							// array.
							List resIDList = SoMUtil.getInstance().getSoMResourceIDs(criteria);
							logger.log(Level.INFO, "resIDList :"+resIDList);
							Object[] obj = resIDList.toArray();
							Criteria objCri = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), obj, QueryConstants.IN);
							DataObject resourceDO  = SoMUtil.getInstance().getAllSoMComputer(objCri);

							Iterator resourceItr = resourceDO.getRows("Resource");
							List<SoMEvent> somEventList = new ArrayList<SoMEvent>();
							while(resourceItr.hasNext())
							{
								Row resourceRow = (Row)resourceItr.next();
								Row managedCompRow = resourceDO.getRow("ManagedComputer", resourceRow);
								// Only computers whose status was 62 are collected. The list is
								// used only for the log line below.
								if(((Integer)managedCompRow.get("MANAGED_STATUS")) == 62){
									SoMEvent somEvent = new SoMEvent((Long)resourceRow.get("RESOURCE_ID"), (Long)resourceRow.get("CUSTOMER_ID") );
									somEventList.add(somEvent); 
								}
							}
							SoMEvent[] somEventArr = new SoMEvent[somEventList.size()];	
							
							UpdateQuery managedStatusQuery = new UpdateQueryImpl("ManagedComputer");
							managedStatusQuery.setCriteria(objCri);
							// Every selected computer gets status 61, whatever its status was
							// before.
							managedStatusQuery.setUpdateColumn("MANAGED_STATUS", 61);
							DataAccess.update(managedStatusQuery);
							SoMHandler.getInstance().updateHasManagedComputers();
							Logger.getLogger("BSPSoMLogger").log(Level.INFO,"Migrating to Free editions, calling computers managed..For res list "+somEventList);
							// Everything outside the kept set becomes the target of the removal
							// below.
							crit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), obj, QueryConstants.NOT_IN);
						}
					}
					List resID = SoMUtil.getInstance().getSoMResourceIDs(crit);
					Object[] object = resID.toArray();
					SoMUtil.getInstance().removeComputers(object, currentlyLoggedInUserId);
					// Deleting the computers from bsp table
					Criteria cri = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),
							JSONUtil.getInstance().convertLongJSONArrayTOList(device_ids).toArray(), QueryConstants.NOT_IN);
					DataAccess.delete("ManagedResourceBsp",cri);
					logger.log(Level.INFO, "Computer removed from SOM successfully");
					updated = true;

				}
				if (updated) {
					Properties prop = new Properties();
					prop.put("userName", "DC-SYSTEM-USER");
					prop.put("IS_FULL_SUMMARY", "true"); 
					AgentUtil agentutil = new AgentUtil();
					agentutil.updateComponentSettings("1", "1");
				} 
			}
		} catch (Exception ex) {
			// If an exception occurs after updated was set to true, for example in
			// updateComponentSettings, the method still returns true.
			logger.log(Level.SEVERE," Exception occured while removing computers" +ex);
		}
		return updated;
	}
	
	@Override
	public boolean updateFreeEditionComputerDetailsForDCAddOn(JSONArray device_ids)
			throws Exception {
		boolean updated=false;
		try {
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			logger.log(Level.INFO, "computerArr.length :"+device_ids.length());
			// Converts the JSON IDs into a Long array sized to the input length.
			SoMUtil.getInstance().updateFreeComputersForAddons((Long[]) JSONUtil.getInstance().convertLongJSONArrayTOList(device_ids).toArray(new Long[device_ids.length()]));

			// Disable BSA Addon for the given computers
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("add_on_name", "BrowserSecurity");
			jsonObject.put("status", 2);
			// The same payload goes to both the per-customer and the all-customers add-on calls.
			jsonObject.put("resource_ids", device_ids);
			AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
			AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
			updated = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE," Exception occurred while removing computers" +ex);
		}
		return updated;
	}
	
}
