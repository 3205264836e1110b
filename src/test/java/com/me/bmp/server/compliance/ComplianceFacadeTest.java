/*
 * Checks ComplianceFacade over the shared inventory fixture, loaded once for the class. It covers
 * network-wide rule counts, per-device rule results, and creating then modifying a profile. counts
 * and ruleIds flatten facade responses so each assertion compares a single value. The profile test
 * adds rows to the same database, so its network check asks only for its own profile id.
 */
package com.me.bmp.server.compliance;

import static com.me.bmp.server.browser.InventoryFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.bmp.server.browser.InventoryFixture;
import com.me.mdm.http.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J57: compliance of two managed computers under the default profile, and a profile created then modified. */
class ComplianceFacadeTest {

    private final ComplianceFacade facade = new ComplianceFacade();

    @BeforeAll
    static void load() throws Exception {
        InventoryFixture.load("compliancefacade");
    }

    @AfterAll
    static void unload() {
        InventoryFixture.unload();
    }

    /** rule id to [non-compliant, compliant, yet to check] counts. */
    private static String counts(JSONObject details) {
        // Each rule becomes id=XYZ with the three counts run together; e.g. 4=110 is one
        // non-compliant, one compliant, none yet to check. It reads correctly only while every
        // count is a single digit.
        StringBuilder sb = new StringBuilder();
        for (Object c : details.getJSONArray("categories")) {
            for (Object r : ((JSONObject) c).getJSONArray("rules")) {
                JSONObject rule = (JSONObject) r;
                sb.append(rule.get("rule_id")).append('=').append(rule.get("non_compliant_count")).append(rule.get("compliant_count")).append(rule.get("yet_to_check_count")).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static List<Object> ruleIds(JSONArray rules) {
        List<Object> ids = new ArrayList<Object>();
        for (Object r : rules) {
            ids.add(((JSONObject) r).getLong("rule_id"));
        }
        return ids;
    }

    @Test
    void networkDetailsOfTheDefaultProfile() {
        // An empty device_ids array covers all devices. Every rule sums to 2, the two managed
        // computers, so 1003 is not counted.
        JSONObject all = request("{}", "{}").put("device_ids", new JSONArray());
        JSONObject details = facade.getNetworkDetails(all);
        // Traced for rule 6: 1001 stores 0 (non-compliant) and 1002 has no row (yet to check),
        // giving 6=101. Rules 7 to 9 have no rows at all, giving 002.
        assertEquals("8=002 9=002 4=110 5=110 6=101 7=002", counts(details));
        assertEquals(1, details.getLong("compliance_id"));
        assertFalse(details.has("device_ids") || details.has("compliance_ids") || details.has("category_type"));
        JSONObject one = facade.getNetworkDetails(request("{}", "{}").put("device_ids", new JSONArray("[1002]")));
        // For 1002 alone, rule 4 stored 1 gives 010 and rule 5 stored 0 gives 100.
        assertEquals("8=001 9=001 4=010 5=100 6=001 7=001", counts(one));
        // without device_ids the facade answers {}
        assertEquals(0, facade.getNetworkDetails(request("{}", "{}")).length());
    }

    @Test
    void deviceResultsForOneBrowser() {
        // complianc_id 900 is the default profile, whose compliance id 1 comes back in the
        // response. Browser 3 narrows the rules to 5, 6 and 7.
        JSONArray results = facade.getComplianceDetails(request("{device_id:1001,complianc_id:900,browser_id:3}", "{}"));
        assertEquals(1, results.length());
        JSONObject device = results.getJSONObject(0);
        assertEquals(List.of(1001L, 1L, 0), List.of(device.getLong("device_id"), device.getLong("compliance_id"), device.getInt("status")));
        JSONArray rules = device.getJSONArray("rules");
        assertEquals(List.of(5L, 6L, 7L), ruleIds(rules));
        // Rules 5 and 6 carry 1001's stored results 1 and 0; rule 7 has no row and reports -1.
        assertEquals(List.of(1, 0, -1), List.of(rules.getJSONObject(0).getInt("status"), rules.getJSONObject(1).getInt("status"), rules.getJSONObject(2).getInt("status")));
        // device 0 takes msg_body DEVICE_IDS, complianc_id 0 the default profile; an unknown browser keeps every rule
        JSONObject both = request("{device_id:0,browser_id:9}", "{}").put("msg_body", new JSONObject("{DEVICE_IDS:[1001,1002]}"));
        results = facade.getComplianceDetails(both);
        assertEquals(2, results.length());
        // The second device gets all six rules of compliance 1.
        assertEquals(6, results.getJSONObject(1).getJSONArray("rules").length());
    }

    @Test
    void profileCreatedThenModified() throws Exception {
        JSONObject body = facade.addComplianceProfile(new JSONObject("{msg_body:{PROFILE_NAME:Strict,RULE_IDS:[4,6]}}"));
        long profileId = body.getLong("profile_id");
        Row profile = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow("Profile");
        // The new profile gets the same PROFILE_TYPE as the default profile and is linked to
        // customer 1.
        assertEquals(List.of("Strict", 64500), List.of(profile.get("PROFILE_NAME"), profile.get("PROFILE_TYPE")));
        assertEquals(1L, DataAccess.get("ProfileToCustomerRel", new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstValue("ProfileToCustomerRel", "CUSTOMER_ID"));
        String ids = "{complianc_id:" + profileId + "}";
        JSONArray rules = facade.getAllRulesForCompliance(request(ids, "{}"));
        assertEquals(List.of(4L, 6L), ruleIds(rules));
        // Rule 6, the second entry, carries sub-rules 18 to 21.
        assertEquals(List.of(18L, 19L, 20L, 21L), ruleIds(rules.getJSONObject(1).getJSONArray("sub_rules")));

        facade.modifyComplianceProfile(request(ids, "{}").put("msg_body", new JSONObject("{PROFILE_NAME:Stricter,RULE_IDS:[5]}")));
        // Modifying replaces the rule list rather than adding to it: [4,6] becomes [5].
        assertEquals(List.of(5L), ruleIds(facade.getAllRulesForCompliance(request(ids, "{}"))));
        profile = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow("Profile");
        assertEquals("Stricter", profile.get("PROFILE_NAME"));
        // An id with no profile fails with HTTP 404.
        HttpException unknown = assertThrows(HttpException.class, () -> facade.modifyComplianceProfile(request("{complianc_id:12345}", "{}").put("msg_body", new JSONObject())));
        assertEquals(404, unknown.getHttpStatus());
        // With only rule 5 left, the new profile's network details hold one category.
        assertTrue(facade.getNetworkDetails(request(ids, "{}").put("device_ids", new JSONArray())).getJSONArray("categories").length() == 1);
    }
}
