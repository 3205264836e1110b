/*
 * Runs the compliance report views over the rows ViewsTest seeds, checking which computers and
 * rules each view lists and how its filter parameters narrow the list or leave it as it is. It
 * reuses ViewsTest's database, so every expected value here follows that seed data.
 */
package com.me.bmp.webclient.compliance;

import static com.me.bmp.webclient.viewcontroller.ViewsTest.col;
import static com.me.bmp.webclient.viewcontroller.ViewsTest.ids;
import static com.me.bmp.webclient.viewcontroller.ViewsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.bmp.webclient.viewcontroller.ViewsTest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The compliance reports J35..J44 through the view servlet on ViewsTest's rows (102 fails rule 1002, has unsigned and outdated plugins). */
class ComplianceViewsTest {

    @BeforeAll
    static void seed() throws Exception {
        // Reuses ViewsTest's setup so both classes see the same seeded database.
        ViewsTest.seed();
    }

    @AfterAll
    static void restore() {
        ViewsTest.restore();
    }

    @Test
    void computerRuleResults() throws Exception {
        // Two rule results for each managed computer; 103 has none.
        assertEquals("[101, 101, 102, 102]", ids("BSPComplianceComputerRules"));
        assertEquals("[0]", col(view("BSPComplianceComputerRules", "category_id", "1002", "resource_id", "102"), "STATUS"));
        // A category_id that is not a number makes the servlet answer with status 500, which view
        // reads from setStatus.
        assertEquals(500, view("BSPComplianceComputerRules", "category_id", "x").getInt("status"));
    }

    @Test
    void riskyExtensions() throws Exception {
        JSONObject res = view("BSPComplianceExtensionDetails");
        assertEquals("[101, 102]", col(res, "RESOURCE_ID"));
        assertEquals("[AdBlock, Grammar]", col(res, "EXTENSION_NAME"));
        assertEquals("[Grammar]", col(view("BSPComplianceExtensionDetails", "resource_id", "102"), "EXTENSION_NAME"));
        // resource_id 'all' does not narrow the list; browser_type alone does.
        assertEquals("[AdBlock]", col(view("BSPComplianceExtensionDetails", "browser_type", "1", "resource_id", "all"), "EXTENSION_NAME"));
        assertEquals("[1, 1]", col(view("BSPComplianceExtensions"), "COMPUTER_COUNT"));
    }

    @Test
    void oneRulePerComputer() throws Exception {
        // Without rule_id the view lists nothing.
        assertEquals("[]", ids("BSPCompliancePhishingFilter"));
        assertEquals("[101, 102]", ids("BSPCompliancePhishingFilter", "rule_id", "1002"));
        assertEquals("[102]", ids("BSPCompliancePhishingFilter", "rule_id", "1002", "status", "noncompliant"));
        assertEquals("[101]", ids("BSPCompliancePhishingFilter", "rule_id", "1002", "status", "compliant"));
        // type 'any' gives the same result as status 'noncompliant' here.
        assertEquals("[102]", ids("BSPCompliancePhishingFilter", "rule_id", "1002", "type", "any"));
    }

    @Test
    void unsignedPlugins() throws Exception {
        assertEquals("[102]", ids("BSPCompliancePluginDetails"));
        assertEquals("[]", ids("BSPCompliancePluginDetails", "resource_id", "101"));
        assertEquals("[Flash]", col(view("BSPCompliancePlugins"), "PLUGIN_NAME"));
    }

    @Test
    void rulesAndNonCompliantComputers() throws Exception {
        JSONObject res = view("BSPComplianceRules");
        // Sorted as text, so 1001 and 1002 come before 4.
        assertEquals("[1001, 1002, 4, 5, 6, 7, 8, 9]", col(res, "RULE_ID"));
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 1]", col(res, "NONCOMPLIANT_COUNT"));
        assertEquals("[1002]", col(view("BSPComplianceRules", "rule_ids", "1002"), "RULE_ID"));
        // A rule_ids value that is not a plain id list leaves all eight rules, the same as the
        // empty value below.
        assertEquals(8, view("BSPComplianceRules", "rule_ids", "1002;drop").getInt("total"));
        assertEquals(8, view("BSPComplianceRules", "rule_ids", "").getInt("total"));
        assertEquals("[102]", ids("BSPNonComplianceComputers"));
        assertEquals("[102]", ids("BSPNonComplianceComputers", "category_id", "1002"));
        // 101 passes every rule, so filtering to it gives no rows.
        assertEquals("[]", ids("BSPNonComplianceComputers", "resource_id", "101"));
    }

    @Test
    void outOfDatePlugins() throws Exception {
        assertEquals("[102]", ids("BSPOutOfDatePluginDetails"));
        assertEquals("[]", ids("BSPOutOfDatePluginDetails", "resource_id", "101"));
        assertEquals("[Java]", col(view("BSPOutOfDatePlugins"), "PLUGIN_NAME"));
    }
}
