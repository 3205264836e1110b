/*
 * Builds two download reports for managed resources from one shared query that joins download
 * records to computer, resource, file, domain and error tables. getDownloads reads
 * msg_header.filters, prepares the joins and hands the query to the report chosen by the "type"
 * filter. Each report adds its own select, group-by, sort, row limit and managed-resource
 * criteria, runs the query, and wraps the rows in a JSON object keyed by the report name. If the
 * query or row reading fails, the error is logged and the array holds whatever rows were read
 * before the failure. downloadStatus and downloadStateToCode convert between numeric download
 * states and their names.
 */
package com.me.bmp.server.downloads;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.bmp.util.BMPCriteria;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsFacade {

	Logger logger = Logger.getLogger("BMPInventoryLogger");

	/**
	 * Matches "type" ignoring case and surrounding spaces. It returns null when the filter has no
	 * "type" and throws for any other value. The query passed on has joins only, so each report
	 * method must add its own select columns and grouping.
	 */
	public Object getDownloads(JSONObject message) throws Exception
	{
		JSONObject jsonObject=message.getJSONObject("msg_header").getJSONObject("filters");
		Table webdomain= new Table("WebDomains","webdomain");
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedResourceBsp"));
		sq.addJoin(new Join("ManagedResourceBsp", "DownloadsInfo", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("DownloadsInfo","ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("DownloadsInfo","Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));			
		sq.addJoin(new Join("DownloadsInfo","FileInfo", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.LEFT_JOIN));
		// DOWNLOAD_URL_ID holds the WebDomainDetails id that WebDomainsUtil.addWebDomain returns.
		sq.addJoin(new Join("DownloadsInfo", "WebDomainDetails", new String[] { "DOWNLOAD_URL_ID" }, new String[] { "WEB_DOMAIN_DETAILS_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("WebDomainDetails", "WebDomains", new String[] { "WEB_DOMAIN_ID" }, new String[] { "WEB_DOMAIN_ID" }, Join.LEFT_JOIN));
		// The "webdomain" alias lets WebDomains be joined a second time, on REFERRER_URL_ID,
		// without clashing with the unaliased join above. The domain report reads WEB_DOMAIN_NAME
		// from that unaliased download-domain join.
		sq.addJoin(new Join("DownloadsInfo", webdomain.getTableName() , new String[] { "REFERRER_URL_ID" }, new String[] { "WEB_DOMAIN_ID" }, "DownloadsInfo", webdomain.getTableAlias(), Join.LEFT_JOIN));
		sq.addJoin(new Join("DownloadsInfo","ErrorCode", new String[] { "ERROR_TYPE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));
		String type;
		if(jsonObject.has("type"))
		{
			type = jsonObject.getString("type").trim();
			if(type.equalsIgnoreCase("most_downloads_domains"))
			{
				return getMostDownloadedDomainsDetails(jsonObject, sq);
			}
			if(type.equalsIgnoreCase("recent_downloads"))
			{
				return getRecentDownloadsDetails(jsonObject, sq);
			}
			throw new Exception("Type parameter values does not match the predefined values. Kindly check the API or retry later.");
		}
		return null;
	}
	
	/**
	 * Counts download rows per domain name and returns the domains with the most downloads first.
	 * For example, with range 2 and domains A(10), B(7) and C(2), the result is [{A,10},{B,7}].
	 */
	public JSONObject getMostDownloadedDomainsDetails(JSONObject jsonObject, SelectQuery sq) throws JSONException
	{
		sq.addSelectColumn(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"));
		Column col = new Column("DownloadsInfo", "MANAGED_RESOURCE_ID").count();
		col.setColumnAlias("DOWNLOAD_COUNT");
		sq.addSelectColumn(col);
		List groupByColumns = new ArrayList();
		groupByColumns.add(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"));
		sq.setGroupByClause(new GroupByClause(groupByColumns));
		sq.addSortColumn(new SortColumn(col, false));
		// "range" defaults to 5, and Range(0, range) starts from the first sorted row.
		int range=jsonObject.optInt("range", 5);
		sq.setRange(new Range(0,range));
		sq.setCriteria(BMPCriteria.getManagedCriteria());
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray downloadArray = new JSONArray();
		JSONObject response =new JSONObject();
		try
		{
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while(ds.next())
			{
				JSONObject downloadsDetails=new JSONObject();
				downloadsDetails.put("domain_name", ds.getValue("WEB_DOMAIN_NAME"));
				// The count is cast to Integer. A value of any other type throws inside the try,
				// which stops the loop and leaves only the rows already added.
				downloadsDetails.put("count", ((Integer)ds.getValue("DOWNLOAD_COUNT")).intValue());
				downloadArray.put(downloadsDetails);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " ----- Exception Occurred in getMostDownloadedDomainsDetails Method -----   "+ex.getMessage()+"\n", ex);
		} 
		finally{
			if(ds != null){
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing DS", e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing connection", e);
				}
			}
		}
		response.put("most_downloads_domains", downloadArray);
		return response;
	}
	
	/**
	 * Groups by file name and keeps the latest END_TIME for each name, then sorts newest first. A
	 * file downloaded three times therefore appears once, with the finish time of its last
	 * download. At most "range" rows are returned (default 5).
	 */
	public JSONObject getRecentDownloadsDetails(JSONObject jsonObject, SelectQuery sq) throws JSONException
	{
		Column filename =  new Column("DownloadsInfo", "FILE_NAME");
		sq.addSelectColumn(filename);
		Column endTime = new Column("DownloadsInfo", "END_TIME").maximum();
		endTime.setColumnAlias("END_TIME");
		sq.addSelectColumn(endTime);
		List groupByColumns = new ArrayList();
		groupByColumns.add(filename);
		GroupByClause filenameGBC = new GroupByClause(groupByColumns);
		sq.setGroupByClause(filenameGBC);
		sq.addSortColumn(new SortColumn(endTime, false));
		int range=jsonObject.optInt("range", 5);
		sq.setRange(new Range(0,range));
		sq.setCriteria(BMPCriteria.getManagedCriteria());
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray downloadArray = new JSONArray();
		JSONObject response =new JSONObject();
		try
		{
			conn = rapi.getConnection();
			rapi.getSelectSQL(sq);
			ds = rapi.executeQuery(sq, conn);
			while(ds.next())
			{
				JSONObject downloadsDetails=new JSONObject();
				downloadsDetails.put("file_name", (String)ds.getValue("FILE_NAME"));
				downloadsDetails.put("end_time", ds.getValue("END_TIME"));
				downloadArray.put(downloadsDetails);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " ----- Exception Occurred in getMostDownloadedDomainsDetails Method -----   "+ex.getMessage()+"\n", ex);
		} 
		finally{
			if(ds != null){
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing DS", e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing connection", e);
				}
			}
		}
		response.put("recent_downloads", downloadArray);
		return response;
	}
	
	/**
	 * States are distinct powers of two from 1 to 16. Any other value, including a sum such as 3,
	 * maps to "Unknown".
	 */
	public String downloadStatus(int state)
	{
		String status;
		switch(state){
		case 1:
			status = "complete";
			break;
		case 2:
			status = "in_progress";
			break;
		case 4:
			status = "interrupted";
			break;
		case 8:
			status = "erased";
			break;
		case 16:
			status = "paused";
			break;
		default:
			status= "Unknown";
			break;
		}
		return status;
	}	
	/**
	 * This is the inverse of downloadStatus and returns -1 for any other name. Matching is
	 * case-sensitive, so "Complete" gives -1, and a null argument throws NullPointerException
	 * because the switch is on a String.
	 */
	public int downloadStateToCode(String state)
	{
		int code;
		switch(state){
		case "complete":
			code =1;
			break;
		case "in_progress":
			code =2;
			break;
		case "interrupted":
			code =4;
			break;
		case "erased":
			code =8;
			break;
		case "paused":
			code =16;
			break;
		default:
			code= -1;
			break;
		}
		return code;
	}
	

}
