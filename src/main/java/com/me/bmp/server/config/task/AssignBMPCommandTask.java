/*
 * Runs as a scheduled task that queues profile install or remove commands for a set of devices,
 * reading every input from the task properties. Command names containing "Install" first clear
 * earlier Remove and Install commands for the same profiles, then assign an Install command per
 * collection. Remove commands pull pending and already-sent install commands, assign a Remove
 * command per collection, and delete install data for the resources listed for direct removal.
 * Unless the resource or collection list is empty, a "profile" notification then goes to all
 * resources, whichever branch ran.
 */
package com.me.bmp.server.config.task;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssignBMPCommandTask implements SchedulerExecutionInterface {

	public static Logger logger = Logger.getLogger("BMPConfigurationLogger");
	
	@Override
	public void executeTask(Properties taskProps) {
		
		List resourceList = (List) taskProps.get("resourceList");
		List collectionList = (List) taskProps.get("collectionList");
		Map<Long, Long> profileCollnMap = (Map) taskProps.get("profileCollnMap");
		String commandName = (String) taskProps.get("commandName");
		List profileCollectionList = (List) taskProps.get("profileCollectionList");
		// Unboxing happens before the try block, so a missing "platformtype" entry throws a
		// NullPointerException out of the task instead of being logged.
		int platformtype = (Integer) taskProps.get("platformtype");
		Long customerId = (Long) taskProps.get("customerId");
		Boolean isSilentInstall = (Boolean) taskProps.get("isSilentInstall");
		Boolean isNotify = (Boolean) taskProps.get("isNotify");
		Boolean isAppConfig = (Boolean) taskProps.get("isAppConfig");
        Map<Long, List> collnToProfileDirectRemovalResources = (HashMap) taskProps.get("collnToProfileDirectRemovalResources");
		try {
	        Long commandID = null;
			// An empty resource or collection list ends the task with nothing assigned and no
			// notification sent.
			if (resourceList.isEmpty()) {

				return;
				
			} else if (collectionList.isEmpty()) {

				return;
			}
			//Removing old install and remove requests for the same profile before assigning new ones
			if(commandName != null && (commandName.contains("InstallProfile") || commandName.contains("Install") )) {                                
				BMPProfileAssociateHandler.getInstance().removeCollectionCommandsForSameProfile(resourceList, profileCollnMap, false,"Remove");
				BMPProfileAssociateHandler.getInstance().removeCollectionCommandsForSameProfile(resourceList, profileCollnMap, true,"Install");
				//Assigning Install requests for the devices
				List clonedResourceList = new ArrayList(resourceList);
				for (int j = 0; j < profileCollectionList.size(); j++) {
					Properties collectionProperties = (Properties) profileCollectionList.get(j);
					String collectionCommandName = (String) collectionProperties.get("commandName");
					Long collectionId = (Long) collectionProperties.get("COLLECTION_ID");
					// The per-collection command name is prefixed, e.g. a collection commandName
					// of "Profile" gives the list name "InstallProfile".
					String commandListName = "Install" + collectionCommandName;
					List commandList = BMPCommandRepository.getInstance().getCollectionIdsCommandList(Arrays.asList(collectionId), commandListName);
					BMPCommandRepository.getInstance().assignCommandToDevices(commandList, clonedResourceList);
				}
			}
			/*
			 * Automating the assignment of remove profile command from the device.
			 * Removal involves removal of profile and removal of collection from given device
			 */
			if (commandName != null && (commandName.equalsIgnoreCase("RemoveApplication") || commandName.equalsIgnoreCase("RemoveProfile") ||
                                commandName.contains("RemoveBrowserRouter") || commandName.contains("RemoveJRM"))) {
				// "RemoveProfile" always qualifies; the other remove names qualify only when
				// profileCollnMap is non-null and non-empty.
				if (commandName.equalsIgnoreCase("RemoveProfile")||(commandName.contains("Remove") && profileCollnMap!=null && !profileCollnMap.isEmpty())) {
					BMPProfileAssociateHandler.getInstance().removeInstallProfileCommand(resourceList, profileCollnMap);
					BMPCommandRepository bspCommandRepository = BMPCommandRepository.getInstance();
					int collResConstant = 18;
					if(commandName.contains("Remove")){
						//removing the installprofile from queue and the command sent to device
						this.removeInstallProfileCommandFromDevice(resourceList, profileCollectionList);
					}
					// Unlike the install branch, each iteration takes a fresh copy of the resource
					// list before assigning the Remove command.
					for(int j=0; j< profileCollectionList.size(); j++)
					{
						//Assigning commands to devices
						List clonedResourceList = new ArrayList(resourceList);
						Properties collectionProperties = (Properties) profileCollectionList.get(j);
						String collectionCommandName = (String) collectionProperties.get("commandName");
						Long collectionId = (Long) collectionProperties.get("COLLECTION_ID");
						String commandListName = "Remove" + collectionCommandName;
						List commandList = bspCommandRepository.getCollectionIdsCommandList(Arrays.asList(collectionId), commandListName);
						bspCommandRepository.assignCommandToDevices(commandList, clonedResourceList);
                   
						String remarks = "dc.db.mdm.collection.Successfully_removed_the_policy";
                        //Following block is for direct removal of profile.
                        List directRemovalResourceListForCollection = collnToProfileDirectRemovalResources.get(collectionList.get(j));
                        // subList(j, j + 1) is a one-element list, so only this collection's
                        // InstallProfile commands are cleared from the cache and deleted for the
                        // direct-removal resources, before the recent-profile row, device summary
                        // and collection status are updated.
                        List deleteCommandList = bspCommandRepository.getCollectionIdsCommandList(collectionList.subList(j, j + 1), "InstallProfile");
                        bspCommandRepository.clearCommandsFromCacheForResources(deleteCommandList, directRemovalResourceListForCollection, 1);
                        bspCommandRepository.deleteResourcesCommands(deleteCommandList, directRemovalResourceListForCollection, 1);
                        BMPProfileAssociateHandler.getInstance().deleteRecentProfileForResourceListCollection(directRemovalResourceListForCollection, (Long)collectionList.get(j));
                        BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(directRemovalResourceListForCollection);
                        MDMCollectionStatusUpdate.getInstance().updateCollnToResourcesRow(directRemovalResourceListForCollection, (Long)collectionList.get(j), collResConstant, remarks);
					}
				}
			} 
			Properties prop = new Properties(); 
			prop.put("resource_id",resourceList);
			prop.put("command","profile");
			NotificationHandler.getInstance().sendNotification(prop);
			//notifying device

		} catch (Exception e) {
			// The exception is only logged: commands assigned before the failure stay assigned,
			// and no notification is sent.
			logger.log(Level.SEVERE,"Exception in Assigndevice command ", e);
		}
	}
	
	/**
	 * Method to remove the install profile request from the queue and remove the existing installprofile command from device 
	 * @param resourceIDs
	 * @param profileCollectionList
	 */
	private void removeInstallProfileCommandFromDevice(List resourceIDs, List profileCollectionList) {
		// For each collection and each resource, the device command name takes the form
		// "Install<commandName>;Collection=<COLLECTION_ID>", e.g. "InstallProfile;Collection=5".
		for(int i =0; i<profileCollectionList.size();i++ )
		{
			for(int j = 0;j<resourceIDs.size();j++)
			{
				// constructing command name for accessing the existing commands of devices
				String commandName = "Install" + ((Properties) profileCollectionList.get(i)).get("commandName")+";Collection="+((Properties) profileCollectionList.get(i)).get("COLLECTION_ID");
				Long resourceID = (Long)resourceIDs.get(j);
				// The resource ID, as a string, is what is passed in the device UDID position.
				String deviceUDID = resourceID+"";
				BMPCommandRepository.getInstance().clearCommandFromDevice(deviceUDID, resourceID, commandName);
			}
		} 
	}
}
