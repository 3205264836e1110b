/*
 * Builds the Edge managed-bookmark section of a payload of type
 * CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD from a bookmark DataObject. addManagedBookmarkContent
 * gets the bookmark settings from BookmarkHandler, converts them to the Chrome-style configuration
 * and writes the result straight into the parent's payload JSON. setPayloadContent passes the
 * separate payload field, which nothing here fills.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeBookmarkPayload extends CommonPayload {
     JSONObject payload = new JSONObject();
     
     public ChromiumEdgeBookmarkPayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD", payLoadIdentifier, payLoadDisplayName);
        
    }
    
    public void addManagedBookmarkContent(DataObject bookmarkDataObject) throws JSONException, DataAccessException {
        JSONObject entitySearchJson=new JSONObject();
        // getBookmarkSettings receives the DataObject wrapped in this JSON under the key
        // data_object.
        entitySearchJson.put("data_object", bookmarkDataObject);
        
        BookmarkHandler bkhandler = new BookmarkHandler();
        JSONObject responsePayload = new JSONObject();
        // The converted configuration is stored as its JSON text rather than as a nested object,
        // and the bookmark bar flag is always "1".
        responsePayload.put("EdgeManagedBookmarks",
                bkhandler.convertToChromeConfiguration(bkhandler.getBookmarkSettings(entitySearchJson)).toString());
        responsePayload.put("EdgeBookmarkBarEnabled", "1");
        // The section is filed under the key named by the payload's own PayloadType entry.
        // getString throws JSONException if that entry is absent.
        this.getPayloadJSON().put(getPayloadJSON().getString("PayloadType"), responsePayload);
    }
    
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
