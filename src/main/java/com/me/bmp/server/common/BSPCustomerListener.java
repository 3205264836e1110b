/*
 * Sets up a newly added customer; the other customer events do nothing. For a new customer ID it
 * seeds the default, STIG and CIS compliance profiles. It then copies the global BrowserSecurity
 * add-on status to that customer and writes the customer's agent settings back with its ID. All of
 * this runs in one try block, so the first failure skips the remaining steps and is only logged
 * with the customer ID.
 */
package com.me.bmp.server.common;

import com.me.bmp.server.agent.settings.AgentSettingsHandler;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSPCustomerListener implements CustomerListener 
{
    Logger bspCustomerLogger = Logger.getLogger(BSPCustomerListener.class.getName());

    /**
     * Intentionally has no effect; only customerAdded does work.
     */
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }

    public void customerAdded(final CustomerEvent customerEvent) {
        final Long customerID = customerEvent.customerID;
        JSONObject json = new JSONObject();
        json.put("CUSTOMER_ID", customerID);
        try {
        	ComplianceProfileHandler complianceProfileHandler = new ComplianceProfileHandler();
        	// Each populate call gets a fresh copy parsed from the JSON text, so changes one
        	// handler makes to its argument cannot leak into the next.
        	complianceProfileHandler.populateDefaultComplianceProfile(new JSONObject(json.toString()));
            complianceProfileHandler.populateStigComplianceProfile(new JSONObject(json.toString()));
            complianceProfileHandler.populateCisComplianceProfile(new JSONObject(json.toString()));
            
      	  JSONObject jsonObject = new JSONObject();
          jsonObject.put("add_on_name", "BrowserSecurity");
          JSONArray addOnsArray = AddOnHandler.getInstance().getAddOnsDetails();
          // If the add-on list is null or empty, or BrowserSecurity is absent, the customer's
          // add-on state is left untouched.
          if(addOnsArray != null && addOnsArray.length() > 0){
          	for(int it =0;it<addOnsArray.length();it++){
          		JSONObject addOnJSON = addOnsArray.getJSONObject(it);
          		// The name is matched case-insensitively, and break stops at the first match, so
          		// only one status is applied.
          		if(addOnJSON.has("add_on_name") && addOnJSON.getString("add_on_name").equalsIgnoreCase("BrowserSecurity")){
          			jsonObject.put("status", addOnJSON.getInt("add_on_status"));
          			AddOnHandler.getInstance().enableOrDisableAddOnsForSpecificCustomer(jsonObject, customerID);
                    break;
          		}
          	}
          }
          JSONObject agentSettings = AgentSettingsHandler.getAgentSettings(customerID);
          // The settings read for this customer are stamped with customer_id before being written
          // back.
          agentSettings.put("customer_id", customerID);
          AgentSettingsHandler.updateAgentSettings(agentSettings);
     
        }
        catch (Exception ex) {
        	// Any failure in the three steps lands here, and the steps after it do not run.
        	bspCustomerLogger.log(Level.SEVERE, " *** Exception while updating add on Status to the Customer ***  - Customer ID : "+customerID, ex);
        }
    }

    public void customerDeleted(CustomerEvent customerEvent) {
    }

    public void customerUpdated(CustomerEvent customerEvent) {
    }
}
