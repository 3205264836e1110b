/*
 * Filters a table of computers by installed plugin names, matching on
 * PluginVersionGroups.PLUGIN_NAME from the comma-separated "names" parameter together with the
 * managed criteria. The query is grouped by all its select columns and given these criteria. With
 * search_type "not_in", the query is executed and replaced by the computers not in its result.
 * Customer criteria on Resource, PluginDetails and CustomerInfo are ANDed on before the
 * superclass's setCriteria runs.
 */
package com.me.bmp.webclient.inv.plugins.devices;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PluginsInstalledComputerViewController extends BSPEmberTableController {
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        
        HttpServletRequest request 				= viewCtx.getRequest();
        String pluginName 						= request.getParameter("names");
        String searchType 						= request.getParameter("search_type");			
        Criteria cr     						= null;
        Criteria cri3 							= BMPCriteria.getManagedCriteria();
        
        // cr is still null here, so it simply takes the managed criteria.
        cr = (cr == null) ? cri3 : cr.and(cri3);

        if (pluginName !=null){
            String[] pluginList = pluginName.split(",");
            if (pluginList!=null && pluginList.length>0){
                Criteria cr1= new Criteria(new Column("PluginVersionGroups", "PLUGIN_NAME"), pluginList, QueryConstants.IN);
                // cr already holds the managed criteria at this point, so the name filter is ANDed
                // with it.
                cr = (cr == null) ? cr1 : cr.and(cr1);
            }
        }
        // Grouping by every current select column makes rows that are identical in all selected
        // columns appear once.
        GroupByClause gpc = new GroupByClause(selectQuery.getSelectColumns());
        selectQuery.setGroupByClause(gpc);

        if (cr != null) {
            // This replaces the query's previous criteria instead of ANDing with them.
            selectQuery.setCriteria(cr);
        }
        if (searchType != null && searchType.equalsIgnoreCase("not_in")) {
            try {
                // Runs the query built so far to collect RESOURCE_ID values. The new criteria
                // combine those ids (NOT_IN) with the managed criteria again but drop the
                // name filter. On failure the error is logged and the view fails rather than list
                // the named ones.
                List managedResourceList = DBUtil.getColumnValuesAsList(DataAccess.get(selectQuery).getRows("Resource"), "RESOURCE_ID");
                Criteria excludeList = new Criteria(new Column("Resource", "RESOURCE_ID"), managedResourceList.toArray(), QueryConstants.NOT_IN);
                selectQuery.setCriteria(excludeList.and(BMPCriteria.getManagedCriteria()));
            }
            catch (DataAccessException e) {
                Logger.getLogger("BMPInventoryLogger").log(Level.INFO, "Exception in getting resource id", e);
                throw new IllegalStateException(e);
            }
            catch (Exception e) {
                Logger.getLogger("BMPInventoryLogger").log(Level.INFO, "Exception in getting resource id", e);
                throw new IllegalStateException(e);
            }
        }
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        // The nested and() calls require all three tables to carry the current customer's id.
        Criteria customerCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(
        	new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(
				new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
			);
        selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(customerCri) : customerCri);
        // Runs last so the superclass sees the fully built criteria.
        super.setCriteria(selectQuery, viewCtx);
	}

}
