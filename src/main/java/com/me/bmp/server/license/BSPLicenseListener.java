/*
 * Reacts to license changes by reconciling managed computers with the licensed edition. For a
 * license of type "F" it only records, in a system parameter, whether more than 25 resources are
 * managed. For any other type it adds add-ons for managed computers that have no row in
 * ManagedResourceBsp. It then moves each BrowserSecurity add-on status row from 2 to 1,
 * regenerating that customer's add-on metadata under a temporarily switched thread-local customer
 * context. Any exception is logged and not rethrown.
 */
package com.me.bmp.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.addons.BSPApplicationAddOnHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BSPLicenseListener implements LicenseListener{

	private static Logger logger = Logger.getLogger("BSPLicenseLogger");
	
	public void licenseChanged(LicenseEvent licenseEvent) {
		try{
			// The count comes from the command repository's resource list, not from the
			// ManagedComputer query used in the other branch.
			int managedCompCount = BMPCommandRepository.getInstance().getManagedResourceList().size();
			LicenseImpl bmpLicense = BMPLicenseFacade.getBMPLicenseImpl();
			if(bmpLicense.getLicenseType().equalsIgnoreCase("F")){
				// The limit is inclusive: 25 managed resources stores "true", 26 stores "false".
				if(managedCompCount>25){
					SyMUtil.updateSyMParameter("bsp_free_edition_computer_defined","false");
				}else{
					SyMUtil.updateSyMParameter("bsp_free_edition_computer_defined","true");
				}
			}else{
				//Handle addons for managed computers not yet in the BSP table
				SelectQuery sQuery = new SelectQueryImpl(new Table("ManagedComputer"));
                sQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                DataObject dataObject = DataAccess.get(sQuery);

                Iterator itr = dataObject.getRows("ManagedComputer");
                List managedComputerIds = (List) DBUtil.getColumnValuesAsList(itr, "RESOURCE_ID");

                SelectQuery sq = new SelectQueryImpl(new Table("ManagedResourceBsp"));
                sq.addSelectColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
                dataObject = DataAccess.get(sq);
                itr = dataObject.getRows("ManagedResourceBsp");
                List managedResourceIds = (List) DBUtil.getColumnValuesAsList(itr, "MANAGED_RESOURCE_ID");

                // Leaves only computers with no BSP row, e.g. ManagedComputer [1, 2, 3] minus
                // ManagedResourceBsp [2] gives [1, 3]. removeAll drops every copy of a matching
                // ID.
                managedComputerIds.removeAll(managedResourceIds);
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resource_ids", JSONUtil.getInstance().convertListToJSONArray(managedComputerIds));

                BSPApplicationAddOnHandler bspApplicationAddOnHandler = new BSPApplicationAddOnHandler();
                // Must run before the status loop below, which reuses this handler instance.
                bspApplicationAddOnHandler.addOrModifyAddonsForBulkResources(jsonObject);
                
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOns"));
                selectQuery.addJoin(new Join("AddOns", "AddOnStatus", new java.lang.String[] { "ADD_ON_ID" }, new java.lang.String[] { "ADD_ON_ID" }, 1));
                Criteria cr = new Criteria(new Column("AddOns", "ADD_ON_NAME"), "BrowserSecurity", 0);
                selectQuery.addSelectColumn(new Column("AddOnStatus", "ADD_ON_STATUS_ID"));
                selectQuery.addSelectColumn(new Column("AddOnStatus", "STATUS"));
                selectQuery.addSelectColumn(new Column("AddOnStatus", "CUSTOMER_ID"));
                selectQuery.setCriteria(cr);
                
                DataObject dO = DataAccess.get(selectQuery);
				JSONObject json = new JSONObject();
                if (dO != null) {
                    Iterator iter = dO.getRows("AddOnStatus");
                    // The caller's thread-local values are saved here so the finally block can put
                    // them back even if an update or metadata call fails.
                    String summaryPageInThreadLocal = CustomerInfoThreadLocal.getSummaryPage();
                    String skipFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                    String customerIdInThreadLocal = CustomerInfoThreadLocal.getCustomerId();
                    
                    // Both flags are forced to "false" for the per-customer work inside the loop.
                    CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.FALSE.toString());
                    CustomerInfoThreadLocal.setSummaryPage(Boolean.FALSE.toString());
                    
                    try {
                        while (iter.hasNext()) {
                            Row addOnsRow = (Row) iter.next();
                            // Only rows with STATUS 2 change. This is the value FreeEditionHandler
                            // sends in its disable request. Rows with any other status are left
                            // untouched.
                            if (((Integer) addOnsRow.get("STATUS")).intValue() == 2) {
                                addOnsRow.set("STATUS", 1);
                                // The stored timestamp is in seconds, not milliseconds.
                                addOnsRow.set("UPDATED_TIME", System.currentTimeMillis() / 1000L);
                                dO.updateRow(addOnsRow);
                                // The whole DataObject is written after each changed row, so rows
                                // changed earlier stay persisted if a later iteration throws.
                                DataAccess.update(dO);
                                Long customerId = (Long) addOnsRow.get("CUSTOMER_ID");
                                // The thread-local customer is switched per row, so metadata
                                // generation runs for that row's customer.
                                CustomerInfoThreadLocal.setCustomerId(customerId + "");
                                AddOnHandler.getInstance().generateAddonsMeta(customerId);
                                // The same JSON object is reused on every pass, with its keys
                                // overwritten each time.
                                json.put("add_on_name", "BrowserSecurity");
                                json.put("customer_id", customerId);
                                bspApplicationAddOnHandler.updatedDSMetaDataFiles(1, json);
                            }
                        }
                    } finally {
                        CustomerInfoThreadLocal.setSkipCustomerFilter(skipFilter);
                        CustomerInfoThreadLocal.setCustomerId(customerIdInThreadLocal);
                        CustomerInfoThreadLocal.setSummaryPage(summaryPageInThreadLocal);
                    }
                }
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"Error getting managed computer count",ex);
		}
	}
}
