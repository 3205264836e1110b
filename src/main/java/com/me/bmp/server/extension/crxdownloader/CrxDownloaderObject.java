/*
 * Builds Chrome and Edge store URLs by substituting an extension ID into templates. Each
 * template's host comes from a system property, with the public store host as the default.
 */
package com.me.bmp.server.extension.crxdownloader;

public class CrxDownloaderObject {

    private final String CHROME_CRX_URL = System.getProperty("bmp.chrome.store.url", "https://clients2.google.com") + "/service/update2/crx?response=redirect&acceptformat=crx3&prodversion=32.0&x=id%3D$APPID$%26installsource%3Dondemand%26uc";
    private final String CHROMIUM_EDGE_EXTENSION_JSON_URL = System.getProperty("bmp.edge.store.url", "https://microsoftedge.microsoft.com") + "/addons/getproductdetailsbycrxid/$APP_ID$?hl=en-US&gl=IN";
    /**
     * Both Edge templates read bmp.edge.store.url and use the $APP_ID$ placeholder, while the
     * Chrome template uses $APPID$.
     */
    private final String CHROMIUM_EDGE_EXTENSION_JSON_FALLBACK_URL = System.getProperty("bmp.edge.store.url", "https://microsoftedge.microsoft.com") + "/insider-addons/getproductdetails/$APP_ID$?hl=en-US&gl=US";

    public String getChromeCrxUrl(String appId) {
        return CHROME_CRX_URL.replace("$APPID$", appId);
    }

    /**
     * Edge IDs are trimmed before substitution, unlike in getChromeCrxUrl.
     */
    public String getChromiumEdgeExtensionJsonUrl(String appId){
        return CHROMIUM_EDGE_EXTENSION_JSON_URL.replace("$APP_ID$",appId.trim());
    }

    public String getChromiumEdgeExtensionJsonFallBackUrl(String appId){
        return CHROMIUM_EDGE_EXTENSION_JSON_FALLBACK_URL.replace("$APP_ID$",appId.trim());
    }
}
