/*
 * Imports pending rows of the WebDomainImportInfo table for one customer, creating missing groups
 * and domains and then attaching the domains to their groups. performOperation caches the known
 * groups and domains once. It then repeatedly fetches up to 25 rows that have no error remark and
 * processes each through addOrUpdateWebDomainGroupAndSites. Rows that succeed are deleted and rows
 * that fail are marked. Group membership builds up in domainsToGroupList and is written only at
 * the end by addDomainsAndGroupsFromArray, after which setFailureCount stores the failed count and
 * a COMPLETED status.
 */
package com.me.bmp.server.webdomain;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.csv.CSVTask;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class BulkWebDomainImportTask extends CSVTask{

	public Logger logger = Logger.getLogger("BMPProfileConfigLogger");

	JSONArray availableDomainGroups;
	JSONArray availableWebDomains;
	/**
	 * Rows fetched per batch.
	 */
	private final int range =25;


	/**
	 * One entry per group in a run, holding the domain ids to attach to it.
	 */
	class WebDomainGroupAndDomainInfo{
		Long webdomainGroupId;
		ArrayList<Long> webdomainIDs = new ArrayList();
	}

	WebDomainsUtil domainUtil = new WebDomainsUtil();
	/**
	 * Filled by addOrUpdateWebDomainGroupAndSites and read by addDomainsAndGroupsFromArray at the
	 * end of the run.
	 */
	ArrayList<WebDomainGroupAndDomainInfo> domainsToGroupList = new ArrayList();

	protected void performOperation(JSONObject jsonObject) throws Exception {
		SelectQuery sQuery = new SelectQueryImpl(new Table("WebDomainImportInfo"));
		sQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Failed rows gain a remark and drop out of later fetches, so the do-while ends once no
		// unmarked rows remain.
		sQuery.setCriteria(new Criteria(Column.getColumn("WebDomainImportInfo", "ERROR_REMARKS"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainImportInfo", "CUSTOMER_ID"), this.customerID, QueryConstants.EQUAL)));
		sQuery.setRange(new Range(0, range));
		sQuery.addSortColumn(new SortColumn(Column.getColumn("WebDomainImportInfo", "WEBDOMAINIMPORTINFO_ID"), true));
		DataObject dobj = BSPUtil.getPersistence().get(sQuery);
		int processed =0;
		// Continues this customer's stored processed count instead of starting from zero.
		String countStr = CustomerParamsHandler.getInstance().getParameterValue(CSVProcessor.getProcessedLabel("WebDomainCSVImport"), customerID);
		if (countStr != null) {
			processed = Integer.parseInt(countStr);
		}
		org.json.JSONObject json = new org.json.JSONObject().put("msg_header", new org.json.JSONObject().put("filters", new org.json.JSONObject()));
		availableDomainGroups = domainUtil.getAvailableWebDomainGroups(json).getJSONArray("webdomain-groups");
		availableWebDomains = domainUtil.getAvailableWebDomains(json).getJSONArray("webdomains");

		do{
			// Each processed row is deleted or marked with a remark, so it no longer matches and
			// the inner loop ends when the batch is used up.
			Row row = dobj.getRow("WebDomainImportInfo", new Criteria(Column.getColumn("WebDomainImportInfo", "ERROR_REMARKS"), null, QueryConstants.EQUAL));

			while( row != null){
				// Counted before the attempt, so failed rows are included.
				processed++;
				try{
					addOrUpdateWebDomainGroupAndSites(row);
					dobj.deleteRow(row);
					}catch(Exception e){
					row.set("ERROR_REMARKS","dc.mdm.enroll.UNABLE_TO_ADD_ENROLLMENT_REQUEST");
					dobj.updateRow(row);
					}
				row = dobj.getRow("WebDomainImportInfo", new Criteria(Column.getColumn("WebDomainImportInfo", "ERROR_REMARKS"), null, QueryConstants.EQUAL));
			}
			// Writes the batch's deletions and updates back before saving progress and querying
			// the next batch.
			BSPUtil.getPersistence().update(dobj);
			CustomerParamsHandler.getInstance().addOrUpdateParameter(CSVProcessor.getProcessedLabel("WebDomainCSVImport"), String.valueOf(processed), customerID);
			dobj = BSPUtil.getPersistence().get(sQuery);
		}while(!dobj.isEmpty());
		addDomainsAndGroupsFromArray();
		setFailureCount(this.customerID);
	}
	/**
	 * Counts this customer's rows that carry an error remark, which are the failures left by
	 * performOperation. It stores that count along with a COMPLETED status, and ds.getValue(1) is
	 * the count column.
	 */
	private void setFailureCount(long customerID) throws Exception {
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery sQuery = new SelectQueryImpl(new Table("WebDomainImportInfo"));
			Column countColumn = Column.getColumn("WebDomainImportInfo", "WEBDOMAINIMPORTINFO_ID").count();
			sQuery.addSelectColumn(countColumn);
			sQuery.setCriteria(new Criteria(Column.getColumn("WebDomainImportInfo", "ERROR_REMARKS"), null, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("WebDomainImportInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
			ds.next();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(CSVProcessor.getFailedLabel("WebDomainCSVImport"), String.valueOf(ds.getValue(1)));
			jsonObj.put(CSVProcessor.getStatusLabel("WebDomainCSVImport"), "COMPLETED");
			CustomerParamsHandler.getInstance().addOrUpdateParameters(jsonObj, customerID);
			long totalCount = 0;
			String countStr = CustomerParamsHandler.getInstance().getParameterValue(CSVProcessor.getTotalLabel("WebDomainCSVImport"), customerID);
			if (countStr != null) {
				totalCount = Long.parseLong(countStr);
			}
			long failureCount = new Long(ds.getValue(1).toString());
			long successCount = totalCount - failureCount;
			this.logger.info("Persisted failure count in Customer Params");
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			CustomGroupUtil.getInstance().closeConnection(conn, ds);
		}
	}
	/**
	 * Matches the group and the domain by exact, case-sensitive name in the cached arrays.
	 * Whichever is missing is created and appended, so later rows reuse the new id. The domain id
	 * is then appended to its group's entry. For example, rows (G, a.com) and (G, b.com) give one
	 * entry for G with both ids.
	 */
	private void addOrUpdateWebDomainGroupAndSites(Row row) throws Exception{
		String domainGroupName = (String) row.get("WEB_DOMAIN_GROUP_NAME");
		String webDomainName = (String) row.get("WEB_DOMAIN_NAME");
		Long domainGroupID = 0l;
		Long webDomainID = 0l;
		int foundGroup = 0;
		int foundDomain = 0;
		for(int i=0;i<availableDomainGroups.length();i++)
		{
			if(availableDomainGroups.getJSONObject(i).getString("webdomain_group_name").equals(domainGroupName))
			{
				foundGroup = 1;
				domainGroupID = availableDomainGroups.getJSONObject(i).getLong("webdomain_group_id");
				break;
			}
		}

		if(foundGroup == 0)
		{
			org.json.JSONObject newDomainGroup = new org.json.JSONObject();
			newDomainGroup.put("msg_header",new org.json.JSONObject().put("resource_identifier",new org.json.JSONObject()));
			org.json.JSONObject domainGroupDetails = new org.json.JSONObject();
			domainGroupDetails.put("WEBDOMAIN_GROUP_NAME",domainGroupName);
			newDomainGroup.put("msg_body",domainGroupDetails);

			// If the domain step below fails, this new group still exists and stays cached.
			domainGroupID = domainUtil.addOrUpdateWebDomainGroup(newDomainGroup);
			org.json.JSONObject addToDomainGroup = new org.json.JSONObject();
			addToDomainGroup.put("webdomain_group_id", domainGroupID);
			addToDomainGroup.put("webdomain_group_name", domainGroupName);
			availableDomainGroups.put(addToDomainGroup);
		}

		for(int i=0;i<availableWebDomains.length();i++)
		{
			if(availableWebDomains.getJSONObject(i).getString("webdomain_name").equals(webDomainName))
			{
				foundDomain = 1;
				webDomainID = availableWebDomains.getJSONObject(i).getLong("webdomain_id");
				break;
			}
		}
		if(foundDomain == 0)
		{
			org.json.JSONObject requestJSON = new org.json.JSONObject();
			requestJSON.put("webdomain", webDomainName);
			requestJSON.put("user_added", true);
			webDomainID = domainUtil.addWebDomain(requestJSON);

			org.json.JSONObject addToDomain = new org.json.JSONObject();
			addToDomain.put("webdomain_id", webDomainID);
			addToDomain.put("webdomain_name", webDomainName);
			availableWebDomains.put(addToDomain);
		}

		Iterator iter = domainsToGroupList.iterator();
		int found = 0;
		while(iter.hasNext()){
			WebDomainGroupAndDomainInfo temp = (WebDomainGroupAndDomainInfo) iter.next();
			if(Objects.equals(temp.webdomainGroupId, domainGroupID)){
				found = 1;
				temp.webdomainIDs.add(webDomainID);
				break;
			}
		}
		if(found == 0)
		{
			WebDomainGroupAndDomainInfo temp = new WebDomainGroupAndDomainInfo();
			temp.webdomainGroupId = domainGroupID;
			temp.webdomainIDs.add(webDomainID);
			domainsToGroupList.add(temp);
		}
	}

	/**
	 * Sends one request per group, with its domain ids in the order the rows were processed.
	 */
	private void addDomainsAndGroupsFromArray() throws JSONException
	{
		Iterator iter = domainsToGroupList.iterator();
		while(iter.hasNext()){
			WebDomainGroupAndDomainInfo temp = (WebDomainGroupAndDomainInfo) iter.next();
			JSONArray webDomainIDArray = new JSONArray();
			org.json.JSONObject json = new org.json.JSONObject();
			Iterator iter2 = temp.webdomainIDs.iterator();
			while(iter2.hasNext())
			{
				webDomainIDArray.put(iter2.next());
			}
			json.put("WEBDOMAIN_IDS",webDomainIDArray);
			json.put("webdomain-group_id",temp.webdomainGroupId );
			domainUtil.addorupdateWebDomainsToGroup(json);
		}
	}
}
