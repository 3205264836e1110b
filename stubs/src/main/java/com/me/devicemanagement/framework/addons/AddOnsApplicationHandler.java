// Stand-in for the host framework's add-on life-cycle callbacks, implemented by the handler of each add-on.
package com.me.devicemanagement.framework.addons;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int status, JSONObject jsonObject);

    boolean addOnEnablePostHandling(int status, JSONObject jsonObject);

    boolean addOnDisablePostHandling(int status, JSONObject jsonObject);

    void addOnStallPostHandling(JSONObject jsonObject);

    boolean addOnPreHandling(int status, JSONObject jsonObject);

    boolean addOnPostHandling(int status, JSONObject jsonObject);

    void addOnPreHandlingRevert(int status, JSONObject jsonObject);

    void addOnPostHandlingRevert(int status, JSONObject jsonObject);

    void addOrModifyAddonsForBulkResources(JSONObject jsonObject);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getAddonInstalledCount();

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    boolean isResourceIsEligible(Long resourceId);

    JSONArray getManagedResourceIds() throws DataAccessException;

    boolean updatedDSMetaDataFiles(int status, JSONObject jsonObject);
}
