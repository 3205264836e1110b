/*
 * Collects Edge homepage, startup and import policies for a payload of type
 * CHROMIUM_EDGE_HOMEPAGE_POLICY. Setters write into the shared payload field, storing Integer
 * values as their decimal text and String values as given. setPayloadContent then passes the
 * filled object to the parent's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeHomepagePayload extends CommonPayload {
    JSONObject payload = new JSONObject();

    public ChromiumEdgeHomepagePayload(String payLoadVersion, String payLoadIdentifier, String payLoadDisplayName) throws JSONException {
        super(payLoadVersion, "CHROMIUM_EDGE_HOMEPAGE_POLICY", payLoadIdentifier, payLoadDisplayName);
    }

    public void setHomepageIsNewTabPage(Integer HomepageIsNewTabPage) throws JSONException{
        payload.put("EdgeHomepageIsNewTabPage", String.valueOf(HomepageIsNewTabPage));
    }
    
    /**
     * A null location removes the EdgeHomepageLocation key, because org.json's put drops a key
     * whose value is null. The Integer setters behave differently and store the text "null".
     */
    public void setHomepageLocation(String HomepageLocation) throws JSONException{ 
        payload.put("EdgeHomepageLocation", HomepageLocation);
    }
    
    public void setRestoreOnStartup(Integer RestoreOnStartup) throws JSONException{
        payload.put("EdgeRestoreOnStartup", String.valueOf(RestoreOnStartup)); 
    }
    /**
     * Wraps the single URL in a one-element list, which org.json stores as a JSON array. A second
     * call replaces that array instead of appending to it, so each payload carries at most one
     * startup URL.
     */
    public void setRestoreOnStartupURLs(String RestoreOnStartupURL) throws JSONException{ 
        List startUpUrlArray = new ArrayList();
        startUpUrlArray.add(RestoreOnStartupURL);
        payload.put("EdgeRestoreOnStartupURLs", startUpUrlArray); 
    }
    
    public void setImportAutofillFormData(Integer ImportAutofillFormData) throws JSONException{
        payload.put("EdgeImportAutofillFormData", String.valueOf(ImportAutofillFormData));
    }
    
    public void setImportBookmarks(Integer ImportBookmarks) throws JSONException{
        payload.put("EdgeImportBookmarks", String.valueOf(ImportBookmarks));
    }
    
    public void setImportHistory(Integer ImportHistory) throws JSONException{
        payload.put("EdgeImportHistory", String.valueOf(ImportHistory));
    }
    
    public void setImportHomepage(Integer ImportHomepage) throws JSONException{
        payload.put("EdgeImportHomepage", String.valueOf(ImportHomepage));
    }
    
    public void setImportSavedPasswords(Integer ImportSavedPasswords) throws JSONException{
        payload.put("EdgeImportSavedPasswords", String.valueOf(ImportSavedPasswords));
    }
    
    public void setImportSearchEngine(Integer ImportSearchEngine) throws JSONException{
        payload.put("EdgeImportSearchEngine", String.valueOf(ImportSearchEngine));
    }
 
    /**
     * Call this after the setters, so the object handed to the parent already holds their keys.
     */
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
