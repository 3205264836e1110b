/*
 * Decides whether a managed resource still needs its post-installation step and starts an
 * inventory scan for it. checkPostInstallation looks up the resource's ManagedResourceBsp row,
 * inserting one the first time, and answers from the stored INSTALLATION_STATUS.
 * addPostInstallationCommand wraps one resource id in a list for BMPInvCommandHandler.scanDevice.
 * One shared instance is handed out by getInstance.
 */
package com.me.bmp.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.command.BMPInvCommandHandler;

import java.util.ArrayList;
import java.util.List;

public class PostInstallationHandler {
    private static PostInstallationHandler postInstaller = null;
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PostInstallationHandler getInstance() {
        if(postInstaller==null)
            postInstaller = new PostInstallationHandler();
        return postInstaller;
    }

    public void addPostInstallationCommand(Long resourceId) {
        List resourceListtmp=new ArrayList();
        resourceListtmp.add(resourceId);
        BMPInvCommandHandler.getInstance().scanDevice(resourceListtmp);
    }

    /**
     * Returns true when no row existed, after inserting one with status 21 and version --, or when
     * the existing row's status is 22. Any other status, or a null row, gives false. Example: the
     * first call for a new id inserts and returns true; a second call for that id reads status 21
     * and returns false.
     */
    public boolean checkPostInstallation(Long resourceId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        sq.addSelectColumn(new Column("ManagedResourceBsp","*"));
        Criteria cr = new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        boolean postInstallationNeeded=false;
        DataObject mangedDO = DataAccess.get(sq);
        if(mangedDO.isEmpty()){
            Row managedResource = new Row("ManagedResourceBsp");
            managedResource.set("MANAGED_RESOURCE_ID", resourceId);
            managedResource.set("INSTALLATION_STATUS", 21);
            managedResource.set("COMPONENT_VERSION", "--");
            mangedDO.addRow(managedResource);
            DataAccess.add(mangedDO);
            postInstallationNeeded = true;
        }else{
            Row managedResourceRow = mangedDO.getRow("ManagedResourceBsp");
            if(managedResourceRow!=null){
                Integer status = (Integer)managedResourceRow.get("INSTALLATION_STATUS");
                if(status==22){
                    postInstallationNeeded = true;
                }
            }
        }
        return postInstallationNeeded;
    }
}
