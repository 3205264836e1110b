/*
 * Seeds a fresh database with the default compliance profile and three computers, posts one asset
 * scan per computer through the agent message servlet, then checks the compliance views against
 * the results. Computers 12 and 13 send the same failing scan, so any difference between them in
 * the reports comes only from their ManagedComputer rows.
 */
package com.me.bmp.webclient.compliance;

import static com.me.bmp.TestSql.sql;
import static com.me.bmp.webclient.viewcontroller.ViewsTest.col;
import static com.me.bmp.webclient.viewcontroller.ViewsTest.ids;
import static com.me.bmp.webclient.viewcontroller.ViewsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.Database;
import com.me.bmp.server.agent.message.BMPAgentMessageServletTest;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The compliance the asset scans compute (J03), and the reports (J35, J41, J42) counting managed computers only, after asset scans of a compliant (11), a non-compliant (12) and an unmanaged non-compliant (13) computer posted as the agent does. */
class ComplianceScanTest {

    @BeforeAll
    static void scan() throws Exception {
        // Set before Database.reset, which comes next, so the database it sets up is this class's
        // own in-memory H2 one; DB_CLOSE_DELAY=-1 keeps its rows while no connection is open.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:compliancescan;DB_CLOSE_DELAY=-1");
        Database.reset();
        // Runs before the scans so that the compliance rules for customer 1 are in place when the
        // scans are posted.
        new ComplianceProfileHandler().populateDefaultComplianceProfile(new JSONObject().put("CUSTOMER_ID", 1L));
        // All three computers belong to customer 1 and share the same ManagedResourceBsp status;
        // only 13 has a different second ManagedComputer value.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (11, 'good', 1), (12, 'bad', 1), (13, 'off', 1)",
            "INSERT INTO ManagedComputer VALUES (11, 61), (12, 61), (13, 62)", "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS) VALUES (11, 61), (12, 61), (13, 61)");
        // Computer 11 gets the passing inputs; 12 and 13 get the same failing ones.
        post(11, "Signed", "tabs", 0);
        post(12, "Unsigned", "proxy", 1);
        post(13, "Unsigned", "proxy", 1);
    }

    @AfterAll
    static void restore() {
        // Cleared so later test classes do not open this database.
        System.clearProperty("bmp.db.url");
    }

    /**
     * Builds one Chrome entry with a single plugin and a single extension whose ids carry the
     * resource number, so each computer's inventory rows stay apart; the signature, the extension
     * permission and the SafeBrowsing setting are the only inputs that vary.
     */
    static void post(long resource, String signature, String permission, int safeBrowsing) throws Exception {
        JSONObject browser = new JSONObject().put("ApplicationName", "chrome.exe").put("ProductVersion", "120.0.1").put("AccessTime", 5)
                .put("Plugins", new JSONArray().put(new JSONObject().put("GUID", "G" + resource).put("FileVersion", "32.0.1").put("GuidName", "Flash")
                        .put("Signature", signature).put("MimeType", new JSONArray().put("application/x-flash"))))
                .put("Extensions", new JSONArray().put(new JSONObject().put("Id", "E" + resource).put("ExtensionName", "Ext " + resource).put("Description", "d").put("Version", "1.0")
                        .put("InstallType", "normal").put("Permissions", new JSONArray().put(permission))))
                .put("Settings", new JSONObject().put("ContentSettings", new JSONObject().put("Cookies", 0))
                        .put("PrivacySettings", new JSONObject().put("SafeBrowsing", safeBrowsing).put("PasswordManager", 1).put("Autofill", 1)));
        JSONObject message = new JSONObject().put("Message", new JSONObject().put("MessageType", "AssetScan")).put("RESOURCE_ID", resource)
                .put("UserName", "alice").put("BrowserInventory", new JSONObject().put("Browser", new JSONArray().put(browser)));
        BMPAgentMessageServletTest.post(message);
    }

    @Test
    void reportsFollowTheScans() throws Exception {
        JSONObject status = view("browser-compliance-computer-status");
        // Computer 13 is missing, so the unmanaged computer gets no status row.
        assertEquals("[11, 12]", col(status, "RESOURCE_ID"));
        assertEquals("[compliant, noncompliant]", col(status, "STATUS"));
        // col sorts as text, so "100" comes before "40": 11 scores 100 and 12 scores 40.
        assertEquals("[100, 40]", col(status, "SCORE"));
        // One row per failed rule, all for 12: three failures, and none listed for 13.
        assertEquals("[12, 12, 12]", ids("BSPNonComplianceComputers"));
        assertEquals("[11, 12]", ids("BSPComplianceComputerRules", "category_id", "6"));
        // Six rules; each of the three that 12 fails is counted once, since 13 is not counted.
        assertEquals("[0, 0, 0, 1, 1, 1]", col(view("BSPComplianceRules"), "NONCOMPLIANT_COUNT"));
    }
}
