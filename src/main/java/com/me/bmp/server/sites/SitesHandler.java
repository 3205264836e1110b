/*
 * Resolves entries in the Sites table to web domain data. A site is either a group, stored with
 * type 64 and expanded through WebDomainGroup and WebDomainGroupMapping, or a single domain whose
 * site id serves as the domain id. getSiteDetails converts the stored type to a site_type code and
 * then has getSitesForSiteId fill in the domain URLs. getSitesDetailsOfSiteId returns a one-object
 * summary of a site. getAllSiteIdsFromTable expands site references held in any table into a set
 * of domain ids. Several methods write their results back into the caller's JSONObject.
 */
package com.me.bmp.server.sites;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SitesHandler {
    
     /**
      * "site_type" is written into json before getSitesForSiteId runs, because that method reads
      * it from the same object: 1 for a group (stored type 64), 3 for a web domain.
      */
     public void getSiteDetails(JSONObject json) throws JSONException, Exception {
      Long siteId = json.getLong("site_id");
      int siteType = (Integer)DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");
      json.put("site_type", siteType == 64 ? 1 : 3);
      json.put("domains",getSitesForSiteId(json));
    }
     /**
      * For type 1, the site id is joined as a group id, and domain ids come from the group
      * mapping. For type 3, the site id is itself the web domain id (a URL site has no WebDomains row).
      */
     public JSONArray getSitesForSiteId (JSONObject json) throws JSONException{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        // A site_type other than 1 or 3 falls to the default branch, which adds no join and no
        // select column.
        int binaryType = json.getInt("site_type");
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        switch(binaryType){
            case 1:
                sq.addJoin(new Join("Sites","WebDomainGroup", new String[]{"SITE_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("WebDomainGroup","WebDomainGroupMapping", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                // Both branches alias their id column as "ids", so the loop below reads a single
                // column name whichever branch ran.
                sq.addSelectColumn(new Column("WebDomainGroupMapping","WEB_DOMAIN_ID","ids"));
                break;
            
            case 3:
                sq.addSelectColumn(new Column("Sites","SITE_ID","ids"));
                break;
            
            default:
                break;
        }
        // The filter on Sites.SITE_ID is applied after the switch. For a group, this keeps only
        // the mapping rows of that one group.
        sq.setCriteria(new Criteria(new Column("Sites","SITE_ID"), json.get("site_id"), QueryConstants.EQUAL));
        Connection conn=null;
            RelationalAPI rapi = RelationalAPI.getInstance();
            DataSet ds = null;
            JSONArray domains = new JSONArray();
            try {
                conn = rapi.getConnection();
                ds = rapi.executeQuery(sq, conn);
                // Each id is resolved through getWebDomain and only its url is kept, so the array
                // holds one URL per result row, in the order the DataSet returns them.
                while(ds.next()){
                   domains.put(webDomainsUtil.getWebDomain((Long)ds.getValue("ids")).getString("url"));
                }
                
            } catch (Exception e) {
                // Any failure, including a failed URL lookup, is wrapped in JSONException, the
                // only checked exception this method declares.
                throw new JSONException(e);
            } finally {
                // The DataSet is closed before the connection it reads from, and errors raised
                // while closing are discarded so they cannot replace the result or the exception
                // already thrown.
                try {
                    if(ds != null) {
                        ds.close();
                    }
                    if(conn != null) {
                        conn.close();
                    }
                } catch(Exception e) {                 
                }
            }
        
            return domains;
        
    }
     
    /**
     * For a group, the value returned is the group name. For a single domain, it is the URL looked
     * up by the site id. If no row matches, an empty object is returned.
     */
    public JSONObject getSitesDetailsOfSiteId(JSONObject json) throws JSONException{
           SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        int binaryType = json.getInt("site_type");
        
        switch(binaryType){
            case 1:
                sq.addJoin(new Join("Sites","WebDomainGroup", new String[]{"SITE_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("WebDomainGroup","WebDomainGroupMapping", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
                sq.addSelectColumn(new Column("WebDomainGroup","GROUP_NAME","name"));
                sq.addSelectColumn(new Column("WebDomainGroup","GROUP_ID","id"));
                sq.addSelectColumn(new Column("Sites", "SITE_TYPE", "type"));
                
                break;
            
            case 3:
                  sq.addSelectColumn(new Column("Sites", "SITE_TYPE", "type"));
                  sq.addSelectColumn(new Column("Sites","SITE_ID","id"));
                break;
            
            default:
                break;
        }
        sq.setCriteria(new Criteria(new Column("Sites","SITE_ID"), json.get("site_id"), QueryConstants.EQUAL));
        Connection conn=null;
            RelationalAPI rapi = RelationalAPI.getInstance();
            DataSet ds = null;
            JSONObject siteDetailsJSON = new JSONObject();
            WebDomainsUtil wbUtil = new WebDomainsUtil();
            try {
                conn = rapi.getConnection();
                ds = rapi.executeQuery(sq, conn);
                
                // Only the first row is read. A group joined to its mappings yields one row per
                // mapped domain, but all of those rows share the same name, id and type.
                if(ds.next()){
                    siteDetailsJSON.put("type", ds.getValue("type"));
                    siteDetailsJSON.put("id", ds.getValue("id"));
                    if(binaryType==1){
                        siteDetailsJSON.put("value", ds.getValue("name"));
                    }else{
                        siteDetailsJSON.put("value", wbUtil.getWebDomain((Long) json.get("site_id")).getString("url"));
                    }                  
                }
                
            } catch (Exception e) {
                throw new JSONException(e);
            } finally {
                try {
                    if(ds != null) {
                        ds.close();
                    }
                    if(conn != null) {
                        conn.close();
                    }
                } catch(Exception e) {                 
                }
            }
        
        return siteDetailsJSON;
    } 
    /**
     * Reads table_name, which is required. column_name defaults to SITE_ID, and criteria, if
     * present, must be a Criteria object stored directly in the JSON. Example: rows that reference
     * group 10 (mapping domains 1 and 2) and domain 2 return domains 1 and 2 once each, and
     * site_group_ids becomes [10].
     */
    public JSONArray getAllSiteIdsFromTable(JSONObject json) throws Exception {

        Set siteIdSet = new HashSet();
        String tableName = json.getString("table_name");
        String columnName =json.optString("column_name", "SITE_ID");
        Criteria cr = (Criteria)json.opt("criteria");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(new Column(tableName,"*"));
        sq.setCriteria(cr);
        DataObject dataObject = DataAccess.get(sq);
        JSONArray siteGroupIDs = new JSONArray();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator siteIdItr = dataObject.getRows(tableName);
            while (siteIdItr.hasNext()) {
                Row rw = (Row) siteIdItr.next();
                // Each row triggers a separate lookup of its site's SITE_TYPE in Sites, so the
                // number of queries grows with the number of rows.
                int type = (Integer)DBUtil.getValueFromDB("Sites", "SITE_ID", rw.get(columnName), "SITE_TYPE");
                
                // the 0xfa00 bits flag an excluded site; strip them to get the base type
                boolean exclude = (type&0xfa00) == 0xfa00;
                
                if(exclude){
                    // The check above ensures every one of these bits is set, so XOR here simply
                    // clears them.
                    type = type^0xfa00;
                }
                // For these four domain-level types, the row's own site id is collected.
                if(type == WebDomainsUtil.tldTYPE || type == WebDomainsUtil.subdomainTYPE || type == WebDomainsUtil.fullyDEFINEDURLTYPE || type == WebDomainsUtil.domainTYPE){
                    siteIdSet.add(rw.get(columnName));
                }else if(type == 64){
                    Iterator siteItr =DBUtil.getRowsFromDB("WebDomainGroupMapping", "GROUP_ID", rw.get(columnName));
                     // The group id is recorded even when the group has no mappings. It is
                     // recorded again if several rows reference the same group, because the
                     // JSONArray does not remove duplicates.
                     siteGroupIDs.put(rw.get(columnName));
                    while(siteItr.hasNext()){
                        Row row = (Row)siteItr.next();
                        siteIdSet.add(row.get("WEB_DOMAIN_ID"));
                    }

                }
            }
        }
        // The group ids are a second output, returned by writing them into the caller's json
        // rather than through the return value.
        json.put("site_group_ids", siteGroupIDs);
        // Domain ids come from a HashSet, so duplicates shared across groups appear once, and the
        // order of the returned array is unspecified.
        return new JSONArray(siteIdSet.toArray());
    }
}
