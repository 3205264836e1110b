/*
 * Reads the stored content and privacy restriction rows for one managed browser on one device and
 * reshapes them into one JSON object per table. getSettingsData pulls device_id and browser_id
 * from msg_header.resource_identifier. getSettings runs a left-joined query over both tables and
 * converts the result with Do2JsonConverter. getSettingsData then flattens each table's rows into
 * a single object whose integer codes become readable labels.
 */
package com.me.bmp.server.inv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserSettingsFacade {
     /**
      * Labels for the integer codes 0, 1 and 2; any other integer maps to an empty string.
      */
     private static final String ENABLE               = "enabled";
     private static final String DISABLE               = "disabled";
     private static final String PROMPT               = "prompt";
    
   
    private JSONObject getSettings(Long resourceId,Long browserId) throws DataAccessException, JSONException, DynamicValueHandlingException
    {
        SelectQuery sq1 = new SelectQueryImpl(Table.getTable("InvChromeContentRestrict"));
        Criteria cr1 = new Criteria(Column.getColumn("InvChromePrivacyRestrict", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        Criteria cr2 = new Criteria(Column.getColumn("InvChromeContentRestrict", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        Criteria contentTableBrowserCriteria = new Criteria(Column.getColumn("InvChromeContentRestrict", "MANAGED_BROWSER_ID"), browserId, QueryConstants.EQUAL);
        Criteria privacyTableBrowserCriteria = new Criteria(Column.getColumn("InvChromePrivacyRestrict", "MANAGED_BROWSER_ID"), browserId, QueryConstants.EQUAL);

        // All four conditions are ANDed, so a row is returned only when both tables match the
        // device and the browser.
        sq1.setCriteria(cr1.and(cr2).and(contentTableBrowserCriteria).and(privacyTableBrowserCriteria));

        // The join is on MANAGED_RESOURCE_ID only; the browser match comes from the criteria
        // above.
        sq1.addJoin(new Join("InvChromeContentRestrict", "InvChromePrivacyRestrict", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.LEFT_JOIN));
        sq1.addSelectColumn(Column.getColumn("InvChromeContentRestrict", "*"));
        sq1.addSelectColumn(Column.getColumn("InvChromePrivacyRestrict", "*"));
        DataObject dataObject = MDMUtil.getPersistence().get(sq1);
        return Do2JsonConverter.getJsonObject(dataObject);
    }
    public JSONObject getSettingsData(JSONObject message) throws Exception
    {
        Long resourceId=message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("device_id");
        Long browserId = message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("browser_id");
	JSONObject data=getSettings(resourceId,browserId);
	JSONObject resultData=new JSONObject();
	Iterator keys   =data.keys();
	while(keys.hasNext())
	 {
	     String key =(String)keys.next();
	     // Each key of the converted object is treated as a table name that holds an array of row
	     // objects.
	     JSONArray value  =data.getJSONArray(key);
	     JSONObject tmp =new JSONObject();
	     // Rows of one table are merged into a single tmp object, so a column present in several
	     // rows keeps the value from the last row.
	     for(int i=0;i<value.length();i++)
	     {
		 JSONObject tableVal = value.getJSONObject(i);
		 Iterator rowkeys  = tableVal.keys();
		 while(rowkeys.hasNext())
		 {
		     String rowkey =(String)rowkeys.next();
		     String result="";
		     Object finalvalue =tableVal.get(rowkey.toLowerCase());
		     // For example, an Integer 2 becomes "prompt", 0 becomes "enabled" and 5 leaves result
		     // as "". Any non-Integer, such as a Long or a String, is written via String.valueOf,
		     // so a Long 1 stays "1".
		     if(finalvalue instanceof Integer)
		     {
			 if(((Integer)finalvalue)==0)
			 {
			    result=ENABLE ;
			 }
			 else if(((Integer)finalvalue)==1)
			 {
			     result=DISABLE;
			 }
			 else if(((Integer)finalvalue)==2)
			 {
			     result=PROMPT;
			 }
		     }
		     else
		     {
			result=String.valueOf(finalvalue);
		     }
		     tmp.put(rowkey,result);
		 }
	     }
	     resultData.put(key,tmp);
	 }
        
        return resultData;
    }
}
