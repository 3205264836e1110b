/*
 * Stores managed bookmark trees against a configuration item and reads them back in two shapes. On
 * the write path, addManagedBookmarksInRepo walks MANAGED_BOOKMARKS, creating a site for each
 * folder and a web domain for each link. It adds a BookmarkDetails row per node and a
 * WebDomainGroupMapping row per parent-child link to one DataObject, shared through the
 * "data_object" key of every nested JSON object. On the read path, getBookmarkSettings rebuilds
 * the tree from a preloaded DataObject. convertToChromeConfiguration then turns that tree into
 * name/url and name/children entries.
 */
package com.me.bmp.server.bookmarkmanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHandler {

    /**
     * Used by addWebdomain to create domains; getDomainDetails builds its own instance.
     */
    WebDomainsUtil webDomainsUtil = new WebDomainsUtil();

    /**
     * The shared DataObject is placed in the request and returned with it. No method here writes
     * it, so persisting the BookmarkDetails and mapping rows is left to the caller. Items of any
     * other TYPE are skipped and contribute no id to bookmark_ids.
     */
    public JSONObject addManagedBookmarksInRepo(JSONObject jsonObject) throws JSONException, DataAccessException {
        JSONArray managedBookmarkArray = jsonObject.optJSONArray("MANAGED_BOOKMARKS");
        DataObject dataObject = DataAccess.constructDataObject();
        jsonObject.put("data_object", dataObject);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < managedBookmarkArray.length(); i++) {
            JSONObject temp = managedBookmarkArray.getJSONObject(i);
            temp.put("data_object", dataObject);
            temp.put("config_data_item_id", jsonObject.get("config_data_item_id"));
            Integer type = temp.getInt("TYPE");
            if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                // addFolder writes the folder's own BookmarkDetails row, so only web domains need
                // addOrUpdateInBookMarkConf here. Top-level items get no WebDomainGroupMapping row
                // because they have no parent.
                ids.put(addFolder(temp));
            } else if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                // addOrUpdateInBookMarkConf reads the new domain's site id from "id", so "id" must
                // be set before that call.
                temp.put("id", addWebdomain(temp));
                ids.put(temp.get("id"));
                addOrUpdateInBookMarkConf(temp);
            }
        }

        jsonObject.put("bookmark_ids", ids);
        return jsonObject;
    }

    /**
     * Creates the folder's site, records its BookmarkDetails row, then handles each child in order
     * and maps it under the folder. For a folder F holding domain D and folder G, where G holds
     * domain E, rows are added as: details F, details D, map F to D, details G, details E, map G
     * to E, map F to G. Returns the folder's site id so a parent can map it.
     */
    public Long addFolder(JSONObject jsonObject) throws JSONException, DataAccessException {
        JSONObject json = new JSONObject();
        // 128 is the site type used for bookmark folders
        json.put("site_type", WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE);
        new BMPInvDataPopulator().addNewSites(json);
        // The new site's id is read back from json under site_id; getLong throws JSONException if
        // addNewSites left it absent.
        Long siteId = json.getLong("site_id");
        JSONArray value = jsonObject.getJSONArray("VALUE");
        DataObject dataObject = (DataObject) jsonObject.get("data_object");
        // Set before recording the folder so that its BookmarkDetails row points at this site.
        jsonObject.put("id", siteId);
        addOrUpdateInBookMarkConf(jsonObject);
        for (int i = 0; i < value.length(); i++) {
            JSONObject temp = value.getJSONObject(i);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("site_id", siteId);
            requestJSON.put("data_object", dataObject);
            temp.put("data_object", dataObject);
            // Every child inherits the parent's config data item, so the whole tree is tied to one
            // configuration.
            temp.put("config_data_item_id", jsonObject.get("config_data_item_id"));
            Integer type = temp.getInt("TYPE");
            if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                requestJSON.put("child_id", addFolder(temp));
            } else if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                requestJSON.put("child_id", addWebdomain(temp));
                temp.put("id", requestJSON.get("child_id"));
                addOrUpdateInBookMarkConf(temp);
            } else {
                // Unknown types skip updateMappinginBookmark, so they get no mapping row.
                continue;
            }
            updateMappinginBookmark(requestJSON);
        }
        return siteId;
    }

    /**
     * Only the VALUE string becomes the domain; NAME is stored separately by
     * addOrUpdateInBookMarkConf. Returns the id that WebDomainsUtil assigns.
     */
    public Long addWebdomain(JSONObject jsonObject) throws JSONException, DataAccessException {
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("webdomain", jsonObject.getString("VALUE"));
        requestJSON.put("user_added", true);
        return webDomainsUtil.addWebDomain(requestJSON);
    }

    /**
     * Each call appends a new BookmarkDetails row and never looks for an existing one. jsonObject
     * must hold NAME, id, config_data_item_id and data_object.
     */
    public void addOrUpdateInBookMarkConf(JSONObject jsonObject) throws DataAccessException, JSONException {
        Row bookmarkConf = new Row("BookmarkDetails");
        bookmarkConf.set("NAME", jsonObject.getString("NAME"));
        bookmarkConf.set("SITE_ID", jsonObject.get("id"));
        bookmarkConf.set("CONFIG_DATA_ITEM_ID", jsonObject.get("config_data_item_id"));
        ((DataObject) jsonObject.get("data_object")).addRow(bookmarkConf);
    }

    /**
     * Links the parent folder's site id (site_id) to the child's site id (child_id).
     */
    public void updateMappinginBookmark(JSONObject jsonObject) throws DataAccessException, JSONException {
        Row bookmarkConf = new Row("WebDomainGroupMapping");
        bookmarkConf.set("GROUP_ID", jsonObject.get("site_id"));
        bookmarkConf.set("WEB_DOMAIN_ID", jsonObject.get("child_id"));
        ((DataObject) jsonObject.get("data_object")).addRow(bookmarkConf);
    }

    /**
     * Bookmarks from every ConfigDataItem go into one managed_bookmarks array. payload_id ends up
     * as the id of the last ConfigDataItem row iterated, or -1 when there is none. A null or empty
     * DataObject yields an empty object with neither key.
     */
    public JSONObject getBookmarkSettings(JSONObject jsonObject) throws JSONException, DataAccessException {
        DataObject dO = (DataObject) jsonObject.get("data_object");
        JSONObject result = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        if (dO != null && !dO.isEmpty()) {
            Iterator confItr = dO.getRows("ConfigDataItem");
            Long configDataItemId = -1L;
            while (confItr.hasNext()) {
                Row confDataItemRow = (Row) confItr.next();
                configDataItemId = (Long) confDataItemRow.get("CONFIG_DATA_ITEM_ID");
                Iterator itr = dO.getRows("BookmarkConfigurations", new Criteria(new Column("BookmarkConfigurations", "CONFIG_DATA_ITEM_ID"),
                        configDataItemId, QueryConstants.EQUAL));
                JSONObject requestTemp = new JSONObject();
                // requestTemp is reused for every row, and getFolderDetails overwrites its site_id
                // while recursing. This does no harm because site_id is set again from each
                // BookmarkConfigurations row before it is used.
                requestTemp.put("data_object", dO);
                while (itr.hasNext()) {
                    Row bkConfRow = (Row) itr.next();
                    requestTemp.put("site_id", bkConfRow.get("SITE_ID"));
                    Row siteRow = dO.getRow("Sites", new Criteria(new Column("Sites", "SITE_ID"), bkConfRow.get("SITE_ID"), QueryConstants.EQUAL));
                    int type = (int) siteRow.get("SITE_TYPE");
                    if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                        jsonArray.put(getFolderDetails(requestTemp));
                    } else if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                        jsonArray.put(getDomainDetails(requestTemp));
                    }
                }
            }
            result.put("managed_bookmarks", jsonArray);
            result.put("payload_id", configDataItemId);
        }
        return result;
    }

    public JSONObject getFolderDetails(JSONObject jsonObject) throws JSONException, DataAccessException {
        JSONObject response = new JSONObject();
        // siteId is captured before the loop because recursive calls overwrite site_id in this
        // same jsonObject. Children come from WebDomainGroupMapping rows whose GROUP_ID is this
        // folder. Children without a Sites row are skipped, as are types that are neither a folder
        // nor a domain.
        Long siteId = jsonObject.getLong("site_id");
        DataObject dataObject = (DataObject) jsonObject.get("data_object");
        Row bookmarkDetails = dataObject.getRow("BookmarkDetails", new Criteria(new Column("BookmarkDetails", "SITE_ID"), siteId,
                QueryConstants.EQUAL));
        String name = (String) bookmarkDetails.get("NAME");
        response.put("name", name);
        response.put("type", WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE);
        JSONArray value = new JSONArray();
        Iterator siteItr = dataObject.getRows("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                siteId, QueryConstants.EQUAL));
        while (siteItr.hasNext()) {
            Row webgroupRow = (Row) siteItr.next();
            Long site_id = (Long) webgroupRow.get("WEB_DOMAIN_ID");
            Row siteRow = dataObject.getRow("Sites", new Criteria(new Column("Sites", "SITE_ID"), site_id, QueryConstants.EQUAL));
            if (siteRow != null) {
                int type = (int) siteRow.get("SITE_TYPE");
                jsonObject.put("site_id", site_id);
                if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                    value.put(getFolderDetails(jsonObject));
                } else if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                    value.put(getDomainDetails(jsonObject));
                }
            }
        }
        response.put("value", value);
        return response;
    }

    public JSONObject getDomainDetails(JSONObject jsonObject) throws JSONException, DataAccessException {
        JSONObject response = new JSONObject();
        Long siteId = jsonObject.getLong("site_id");
        DataObject dataObject = (DataObject) jsonObject.get("data_object");
        Row bookmarkDetails = dataObject.getRow("BookmarkDetails", new Criteria(new Column("BookmarkDetails", "SITE_ID"), siteId,
                QueryConstants.EQUAL));
        String name = (String) bookmarkDetails.get("NAME");
        response.put("name", name);
        // The type is always reported as 1, and the URL comes from a WebDomainsUtil lookup by site
        // id rather than from the DataObject.
        response.put("type", 1);
        response.put("value", new WebDomainsUtil().getWebDomain(siteId).getString("url"));
        return response;
    }

    /**
     * Only the first managed_bookmarks entry is used, as the top-level folder. Its name becomes a
     * leading toplevel_name element, and its children follow in the same flat array, matching the
     * layout of Chrome's ManagedBookmarks policy. A missing array gives an empty result, while an
     * empty array makes getJSONObject(0) throw JSONException.
     */
    public JSONArray convertToChromeConfiguration(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.optJSONArray("managed_bookmarks");
        JSONArray responseArray = new JSONArray();
        if (jsonArray != null) {
            JSONObject toplevelJSONObject = jsonArray.getJSONObject(0);
            JSONObject temp = new JSONObject();
            temp.put("toplevel_name", toplevelJSONObject.getString("name"));
            responseArray.put(temp);
            JSONArray values = toplevelJSONObject.getJSONArray("value");
            for (int i = 0; i < values.length(); i++) {
                JSONObject tempRequest = values.getJSONObject(i);
                int type = tempRequest.getInt("type");
                if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                    JSONObject temp1 = new JSONObject();
                    temp1.put("name", tempRequest.getString("name"));
                    temp1.put("url", tempRequest.getString("value"));
                    responseArray.put(temp1);
                } else if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                    JSONObject temp1 = new JSONObject();
                    temp1.put("name", tempRequest.getString("name"));
                    temp1.put("children", getFolderValues(tempRequest));
                    responseArray.put(temp1);
                }
            }

        }
        return responseArray;
    }

    /**
     * Recursively converts a folder's value array into entries: name/url for domains and
     * name/children for subfolders. Other types are dropped.
     */
    private JSONArray getFolderValues(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("value");
        JSONArray response = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject tempRequest = jsonArray.getJSONObject(i);
            int type = tempRequest.getInt("type");
            if (ArrayUtils.contains(WebDomainsUtil.WEBDOMAINS_TYPE, type)) {
                JSONObject temp = new JSONObject();
                temp.put("name", tempRequest.getString("name"));
                temp.put("url", tempRequest.getString("value"));
                response.put(temp);
            } else if (type == WebDomainsUtil.WEBDOMAIN_FOLDER_TYPE) {
                JSONObject temp = new JSONObject();
                temp.put("name", tempRequest.getString("name"));
                temp.put("children", getFolderValues(tempRequest));
                response.put(temp);
            }
        }
        return response;
    }

}
