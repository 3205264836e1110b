/*
 * Runs a scheduled inventory scan: it finds the customer that owns the triggering schedule, issues
 * a scan command for that customer's managed resources, and then sends a notification for the same
 * resources.
 */
package com.me.bmp.server.scheduler.task.inv.scan;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.command.BMPInvCommandHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvScanScheduler implements SchedulerExecutionInterface {
	Logger logger= Logger.getLogger("BMPInventoryLogger");
	@Override
	public void executeTask(Properties props) {
		// String concatenation turns a missing scheduleName into the text "null" rather than a
		// null reference.
		String scheduleName=""+props.get("scheduleName");
		Long customerID = ApiFactoryProvider.getSchedulerAPI().getCustomerID(scheduleName);
		List resourceIDs= BMPCommandRepository.getInstance().getManagedResourceList(customerID);
		logger.log(Level.INFO," *** Schedule Browser Scan started for customer ID "+customerID +"  Resource List -- "+resourceIDs);
		BMPInvCommandHandler.getInstance().scanDevice(resourceIDs);
		Properties prop= new Properties();
		prop.put("command", "scan");
		prop.put("resource_id", resourceIDs);
		// The notification is sent after the scan command is issued and carries the same resource
		// list under resource_id, with command "scan".
		NotificationHandler.getInstance().sendNotification(prop);
	}

}
