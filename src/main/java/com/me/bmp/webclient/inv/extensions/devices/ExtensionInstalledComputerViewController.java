/*
 * Filters a table of computers by installed extension names. setCriteria starts from the managed
 * criteria, adds a NAME IN filter from the comma-separated "names" parameter, groups by every
 * select column and replaces the query's criteria. With search_type "not_in", it runs that query
 * and switches to the computers absent from the result. Criteria for the current customer are
 * ANDed on last, and the superclass's setCriteria runs after all of this.
 */
package com.me.bmp.webclient.inv.extensions.devices;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ExtensionInstalledComputerViewController extends BSPEmberTableController {

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		
		HttpServletRequest request = viewCtx.getRequest();
		String extensionName = request.getParameter("names");
		String searchType = request.getParameter("search_type");

		Criteria cr = BMPCriteria.getManagedCriteria();
      
		if (extensionName != null) {
        // "a,b" gives ["a","b"]. split never returns null, and "" gives one empty string, so the
        // array always has at least one element.
        String[] extensionList = extensionName.split(",");
      	if (extensionList != null && extensionList.length > 0) {
      		cr = cr.and(new Criteria(new Column("ExtensionDetails", "NAME"), extensionList, QueryConstants.IN));
      	}
    	}
    	// Grouping by all current select columns makes rows that are identical in every selected
    	// column appear once.
    	GroupByClause gpc = new GroupByClause(selectQuery.getSelectColumns());
    	selectQuery.setGroupByClause(gpc);
    	if (cr != null) {
    		// This overwrites any criteria the query held before, unlike the customer step below,
    		// which ANDs.
    		selectQuery.setCriteria(cr);
    	}
		if (searchType != null && searchType.equalsIgnoreCase("not_in")) {
          try {
            // Runs the query as built so far and collects its RESOURCE_ID values. The criteria
            // then hold those ids with NOT_IN and the managed criteria, dropping the name filter.
            // On failure the error is logged and the view fails rather than list the named ones.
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
        // Added after the not_in branch so the customer limit holds in both search modes.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(
                                new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(custCri) : custCri);
        // The superclass runs last, so it sees the completed criteria.
        super.setCriteria(selectQuery, viewCtx);
	}

}
