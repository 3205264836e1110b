/*
 * Builds browser-extension reports for managed computers. get reads the "type" filter. For the
 * three risk types, PermissionFacade returns dangerous-permission entries, which are narrowed by a
 * fixed list of permission IDs for two of the types. getExtensionsFromDangerousPermissions then
 * collects those entries' extension IDs and counts resources per extension. "recents" lists
 * extensions by detection time, and any other type returns PermissionFacade's result unchanged.
 * Both query methods join extension groups and details to the resource mapping and
 * managed-computer tables, keep the first "range" rows (default 5), and on a database error log it
 * and return only the rows read so far.
 */
package com.me.bmp.server.extension;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.permissions.PermissionFacade;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionFacade {


	private static Logger logger = Logger.getLogger("BMPConfigurationLogger");


	/**
	 * Looks up PERMISSIONS_ID for four permission names in ExtensionPermissions. It stores them
	 * under "permission_ids" in the passed object, which is changed in place, so that
	 * PermissionFacade limits its result to those permissions.
	 */
	public JSONObject getDataLeakageExtensions(JSONObject jsonObject) throws Exception {

		JSONArray permissionIDs = new JSONArray();
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "clipboardRead", "PERMISSIONS_ID"));
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "webRequest", "PERMISSIONS_ID"));
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "clipboardWrite", "PERMISSIONS_ID"));
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "desktopCapture", "PERMISSIONS_ID"));
		jsonObject.put("permission_ids", permissionIDs);
		return new PermissionFacade().getDangerousPermissions(jsonObject);
	}

	/**
	 * Works like getDataLeakageExtensions but with three permission names. "webRequest" appears in
	 * both lists, so an extension holding it can be reported under both types.
	 */
	public JSONObject getDangerousExtensions(JSONObject jsonObject) throws Exception {

		JSONArray permissionIDs = new JSONArray();
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "webRequest", "PERMISSIONS_ID"));
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "nativeMessaging", "PERMISSIONS_ID"));
		permissionIDs.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS", "proxy", "PERMISSIONS_ID"));
		jsonObject.put("permission_ids", permissionIDs);
		return new PermissionFacade().getDangerousPermissions(jsonObject);
	}

	/**
	 * optString returns an empty string when "type" is missing, so a missing type falls through to
	 * the final else. The response key is the type exactly as sent; for example, "DANGEROUS"
	 * matches the third branch and is stored under "DANGEROUS".
	 */
	public JSONObject get(JSONObject jsonObject) throws Exception {
		String type = jsonObject.getJSONObject("msg_header").getJSONObject("filters").optString("type");
		// A new, empty object is passed on instead of the request. Filters other than "type", such
		// as a requested range, therefore do not reach the sub-queries.
		JSONObject requestData = new JSONObject();
		if (type.equalsIgnoreCase("data_leakage")) {
			JSONObject response = new JSONObject();
			response.put(type, getExtensionsFromDangerousPermissions(getDataLeakageExtensions(requestData)));
			return response;
		} else if (type.equalsIgnoreCase("potential_threat"))	{
			JSONObject response =  new JSONObject();
			// "potential_threat" asks PermissionFacade without any "permission_ids", unlike the
			// two narrowed types.
			response.put(type, getExtensionsFromDangerousPermissions(new PermissionFacade().getDangerousPermissions(requestData)));
			return response;	
		} else if (type.equalsIgnoreCase("dangerous"))	{
			JSONObject response =  new JSONObject();
			response.put(type, getExtensionsFromDangerousPermissions(getDangerousExtensions(requestData)));
			return response;	
		} else if (type.equalsIgnoreCase("recents"))	{
			// Because requestData is empty, the recents query always uses the default range of 5.
			return getRecentExtensionInNetwork(requestData); 
		} else {
			return new PermissionFacade().getDangerousPermissions(requestData);
		}

	}

	/**
	 * Requires a "dangerous_permission" array whose entries each hold "extension_ids"; if either
	 * is missing, getJSONArray throws JSONException. Each matching extension becomes one row with
	 * the number of mapped managed resources, sorted by that count in descending order.
	 */
	public JSONArray getExtensionsFromDangerousPermissions(JSONObject jsonObject) throws JSONException {
		JSONArray extensions = jsonObject.getJSONArray("dangerous_permission");
		HashSet extensionIds = new HashSet();
		// The HashSet merges IDs shared by several permissions, so entries with [1,2] and [2,3]
		// produce the IN list (1,2,3).
		for (int i =0; i< extensions.length(); i++) { //Unique set of ids is created for getting number of resources having the unique extensions.
			JSONObject extensionDetails = extensions.getJSONObject(i);
			extensionIds.addAll(JSONUtil.getInstance().convertJSONArrayTOList(extensionDetails.getJSONArray("extension_ids")));
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
		sq.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"},new String[]{"EXTENSION_GROUP_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ExtensionDetails","ResourceToExtensions", new String[] {"EXTENSION_ID"}, new String[] { "EXTENSION_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ResourceToExtensions","ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN));
		Column name = new Column("ExtensionDetails", "NAME");
		Column extensionId = new Column("ExtensionDetails", "EXTENSION_ID");
		Column extensionUniqueId = new Column("ExtensionDetails", "ID");
		Column resourceCount = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
		resourceCount.setColumnAlias("resource_count");
		sq.addSelectColumn(name);
		sq.addSelectColumn(extensionId);
		sq.addSelectColumn(extensionUniqueId);
		sq.addSelectColumn(resourceCount);

		sq.addSortColumn(new SortColumn(resourceCount, false));
		// "range" is read from the object returned by PermissionFacade, not from the original
		// request.
		int range = jsonObject.optInt("range", 5);
		sq.setRange(new Range(0, range));
		List groupByColumns = new ArrayList();
		groupByColumns.add(name);
		groupByColumns.add(extensionId);
		groupByColumns.add(extensionUniqueId);
		// Grouping by name, EXTENSION_ID and ID gives one row per extension record. COUNT then
		// counts the resource-mapping rows for that record.
		sq.setGroupByClause(new GroupByClause(groupByColumns));
		Criteria extensionIDCriteria = new Criteria(new Column("ExtensionDetails", "EXTENSION_ID"), new ArrayList(extensionIds).toArray(), QueryConstants.IN);
		// The ID filter and the managed-resource criteria must both hold.
		sq.setCriteria(extensionIDCriteria.and(BMPCriteria.getManagedCriteria()));
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray extensionArray = new JSONArray();
		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while (ds.next()) {
				JSONObject extensionDetails = new JSONObject();
				extensionDetails.put("name", ds.getValue("NAME"));
				extensionDetails.put("extension_id", ds.getValue("EXTENSION_ID"));
				extensionDetails.put("Id", ds.getValue("ID"));
				extensionDetails.put("resource_count", ds.getValue("resource_count"));
				extensionArray.put(extensionDetails);
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getExtensionsFromDangerousPermissions method --- " + ex.getMessage(), ex);
		} finally{
			if(ds != null){
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing the DS ---- " + e.getMessage(), e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing the Connection ---- " + e.getMessage(), e);
				}
			}
		}
		return extensionArray;
	}

	/**
	 * Lists extensions by DETECTED_TIME, newest first. The joins run through ManagedResourceBsp
	 * and Resource before ManagedComputer, and because all are inner joins, an extension missing
	 * from any table in the chain is left out.
	 */
	public JSONObject getRecentExtensionInNetwork(JSONObject jsonObject) throws JSONException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
		sq.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"},new String[]{"EXTENSION_GROUP_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ExtensionDetails","ResourceToExtensions", new String[] {"EXTENSION_ID"}, new String[] { "EXTENSION_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ResourceToExtensions","ManagedResourceBsp", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedResourceBsp","Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("Resource","ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Column name = new Column("ExtensionDetails", "NAME");
		Column extensionId = new Column("ExtensionDetails", "EXTENSION_ID");
		Column extensionUniqueId = new Column("ExtensionDetails", "ID");
		Column detectedTime = new Column("ExtensionDetails", "DETECTED_TIME");
		Column resourceCount = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
		Column browserType = new Column("ExtensionGroups", "BROWSER_TYPE");
		resourceCount.setColumnAlias("resource_count");
		sq.addSelectColumn(name);
		sq.addSelectColumn(extensionId);
		sq.addSelectColumn(extensionUniqueId);
		sq.addSelectColumn(detectedTime);
		sq.addSelectColumn(resourceCount);
		sq.addSelectColumn(browserType);
		int range = jsonObject.optInt("range", 5);
		sq.setRange(new Range(0, range));
		List groupByColumns = new ArrayList();
		groupByColumns.add(name);
		groupByColumns.add(extensionId);
		groupByColumns.add(extensionUniqueId);
		// DETECTED_TIME and BROWSER_TYPE are part of the grouping, so one extension record with
		// two detection times produces two rows, each with its own resource count.
		groupByColumns.add(detectedTime);
		groupByColumns.add(browserType);
		sq.setGroupByClause(new GroupByClause(groupByColumns));
		sq.addSortColumn(new SortColumn(detectedTime, false));
		// Adds getBSPExtensionExcludeCriteria on top of the managed-resource criteria used by
		// getExtensionsFromDangerousPermissions.
		sq.setCriteria(BMPCriteria.getManagedCriteria().and(BMPCriteria.getBSPExtensionExcludeCriteria()));
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray extensionArray = new JSONArray();
		JSONObject response =new JSONObject();
		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while (ds.next()) {
				JSONObject extensionDetails = new JSONObject();
				extensionDetails.put("name", ds.getValue("NAME"));
				extensionDetails.put("extension_id", ds.getValue("EXTENSION_ID"));
				extensionDetails.put("Id", ds.getValue("ID"));
				extensionDetails.put("detected_time", ds.getValue("DETECTED_TIME"));
				extensionDetails.put("resource_count", ds.getValue("resource_count"));
				extensionDetails.put("browser_type", ds.getValue("BROWSER_TYPE"));
				extensionArray.put(extensionDetails);
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getRecentExtensionInNetwork method --- " + ex.getMessage(), ex);
		} finally {
			if(ds != null){
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing the DS ---- " + e.getMessage(), e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing the Connection ---- " + e.getMessage(), e);
				}
			}
		}
		// The key is "recent_extensions" whatever type was requested, unlike the risk types, whose
		// key is the type string itself.
		response.put("recent_extensions", extensionArray);
		return response;
	}
}
