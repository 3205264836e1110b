/*
 * Checks that each browser-policy payload builder turns the values given to its setters into the
 * JSON object stored under its payload type. Each case makes a builder, calls setters, calls
 * setPayloadContent, and passes the builder to assertContent. The expected JSON shows how raw
 * setting numbers become strings or words, e.g. 2 becoming 'from visited'. It also shows where one
 * setting fills more than one key, e.g. AllowDeveloperTools 0 giving both
 * EdgeDeveloperToolsDisabled '1' and AllowDeveloperTools '1'.
 */
package com.me.bmp.server.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.server.payload.chrome.ChromeSecuritySettingPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeHomepagePayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeProxyPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeURLSpecificContentPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeUserSignInPayload;
import com.me.bmp.server.payload.dataleakagepolicy.DataLeakagePayload;
import com.me.bmp.server.payload.defaultbrowser.DefaultBrowserPayload;
import com.me.bmp.server.payload.edge.EdgeContentPayload;
import com.me.bmp.server.payload.edge.EdgeSecurityRestrictionPayload;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J62: each payload builder turns a profile's settings into its payload JSON. */
class PayloadsTest {

    /**
     * Checks PayloadType and PayloadVersion "1", then compares the object under the type key with
     * expected. JSONObject.similar ignores key order. Expected is written in org.json's lenient
     * syntax with unquoted keys and single quotes.
     */
    private static void assertContent(CommonPayload p, String type, String expected) {
        JSONObject json = p.getPayloadJSON();
        assertEquals(type, json.getString("PayloadType"));
        assertEquals("1", json.getString("PayloadVersion"));
        JSONObject content = json.getJSONObject(type);
        assertTrue(new JSONObject(expected).similar(content), type + ": " + content);
    }

    @Test
    void eachBuilderFillsItsTypedContent() throws Exception {
        ChromeSecuritySettingPayload chrome = new ChromeSecuritySettingPayload("1", "id", "n");
        chrome.setSyncDisabled(1);
        chrome.setAllowAutoFillChrome(0);
        chrome.setAllowAutoFillAddressChrome(1);
        // setPayloadContent runs after the setters, so the content it builds holds their values.
        // AutofillCreditCardEnabled is never set here but is still expected as '0'.
        chrome.setPayloadContent();
        assertContent(chrome, "CHROME_SECURITY_POLICY",
                "{SyncDisabled:'1',AutoFillEnabled:'0',AutofillAddressEnabled:'1',AutofillCreditCardEnabled:'0'}");

        ChromiumEdgeHomepagePayload home = new ChromiumEdgeHomepagePayload("1", "id", "n");
        home.setHomepageLocation("https://intra.example.com");
        // A single start-up URL comes out as a one-element array.
        home.setRestoreOnStartupURLs("https://a.example.com");
        home.setPayloadContent();
        assertContent(home, "CHROMIUM_EDGE_HOMEPAGE_POLICY",
                "{EdgeHomepageLocation:'https://intra.example.com',EdgeRestoreOnStartupURLs:['https://a.example.com']}");

        ChromiumEdgeProxyPayload proxy = new ChromiumEdgeProxyPayload("1", "id", "n");
        proxy.setProxyMode("fixed_servers");
        // Numeric ids such as 42L appear as strings in the content.
        proxy.setProxyBypassList(42L);
        proxy.setPayloadContent();
        assertContent(proxy, "CHROMIUM_EDGE_PROXY_POLICY", "{EdgeProxyMode:'fixed_servers',EdgeProxyBypassList:'42'}");

        ChromiumEdgeURLSpecificContentPayload urls = new ChromiumEdgeURLSpecificContentPayload("1", "id", "n");
        urls.setKeygenAllwedForUrls(7L);
        urls.setAudioCaptureAllowedUrls(8L);
        urls.setPayloadContent();
        assertContent(urls, "CHROMIUM_EDGE_CONTENT_URL_POLICY", "{EdgeKeygenAllowedForUrls:'7',EdgeAudioCaptureAllowedUrls:'8'}");

        ChromiumEdgeUserSignInPayload signIn = new ChromiumEdgeUserSignInPayload("1", "id", "n");
        signIn.setGuestMode(0);
        signIn.setSignInPattern(".*@example.com");
        signIn.setPayloadContent();
        assertContent(signIn, "CHROMIUM_EDGE_USER_SIGN_IN_POLICY",
                "{EdgeBrowserGuestModeEnabled:'0',EdgeSignInPattern:'.*@example.com'}");

        DataLeakagePayload leak = new DataLeakagePayload("1", "id", "n");
        // Third-party cookie value 2 becomes 'from visited' for Firefox and '0' in both block
        // flags. Geolocation 0 becomes '2', and autofill 1 becomes 'yes'.
        leak.setAllowThirdPartyCookies(2);
        leak.setDefaultGeolocationSettings(0);
        leak.setAllowAutoFillIE(1);
        leak.setPayloadContent();
        assertContent(leak, "DATA_LEAKAGE_PAYLOAD", "{FFAcceptThirdPartyCookies:'from visited',BlockThirdPartyCookies:'0',"
                + "EdgeBlockThirdPartyCookies:'0',DefaultGeolocationSetting:'2',AllowAutofill:'yes'}");

        DefaultBrowserPayload browser = new DefaultBrowserPayload("1", "id", "n");
        browser.setDefaultBrowser(2);
        browser.setPayloadContent();
        assertContent(browser, "DEFAULT_BROWSER", "{defaultBrowser:'2'}");

        EdgeContentPayload edgeContent = new EdgeContentPayload("1", "id", "n");
        // Cookies 0 is expected as Cookies '2' and EdgeDefaultCookiesSetting '1'. Popups 1 becomes
        // 'Yes' with EdgeDefaultPopupsSetting '2'.
        edgeContent.setCookies(0);
        edgeContent.setAllowPopups(1);
        edgeContent.setPayloadContent();
        assertContent(edgeContent, "EDGE_CONTENT_PAYLOAD",
                "{Cookies:'2',EdgeDefaultCookiesSetting:'1',AllowPopups:'Yes',EdgeDefaultPopupsSetting:'2'}");

        EdgeSecurityRestrictionPayload security = new EdgeSecurityRestrictionPayload("1", "id", "n");
        security.setAllowDeveloperTools(0);
        security.setAllowAutoFillChrome(0);
        security.setAllowAutoFillAddressChrome(1);
        security.setPayloadContent();
        assertContent(security, "EDGE_SECURITY_PAYLOAD", "{EdgeDeveloperToolsDisabled:'1',AllowDeveloperTools:'1',AllowAutofill:'No',"
                + "EdgeAutoFillEnabled:'0',EdgeAutofillAddressEnabled:'1',EdgeAutofillCreditCardEnabled:'0'}");
    }
}
