/*
 * Answers compliance report requests passed as JSON objects. Each public method loads the whole
 * rule table once and works out the parent rules in scope, from rule_ids or from compliance ids
 * through ComplianceProfileHandler. It reads the computers' results from
 * ResourceToComplianceRules. Rule rows are then filtered in memory by PARENT_RULE_ID to walk from
 * category to parent rule to sub-rule, in RULE_ID order. Statuses are ranked by ORDER, whose
 * positions also index the four count slots that putCounts writes, so a computer's status over
 * several rules or compliances is the highest ranked one. No state is kept between calls.
 */
package com.me.bmp.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the compliance rules and the rule results of computers. ComplianceRules holds categories
 * (RULE_TYPE 5000), their parent rules (RULE_TYPE 200, PARENT_RULE_ID the category) and the
 * parent rules' sub-rules (RULE_TYPE the browser bits of RuleConstants). A computer's result per
 * parent rule and compliance is in ResourceToComplianceRules; a rule without one is yet to check.
 * A browser's sub-rules select the parent rules they belong to.
 */
public class ComplianceDataRetriever {

    /** Puts "sub_rule_ids": sub-rules having a bit of rule_type (-1: none), under the parent rules of compliance_id if given. */
    public JSONObject getApplicableRuleIdsForRuleTypes(JSONObject json) throws Exception {
        // rule_type is a bit mask; a value of zero or below matches no rule, so sub_rule_ids comes
        // back empty, as it does for -1.
        int type = json.getInt("rule_type");
        // parentRuleIds prefers rule_ids when the request holds it, so compliance_id narrows the
        // result only when rule_ids is absent; without compliance_id every parent is accepted.
        Set<Long> parents = json.has("compliance_id") ? parentRuleIds(json) : null;
        JSONArray ids = new JSONArray();
        for (Row rule : rules()) {
            int ruleType = (Integer) rule.get("RULE_TYPE");
            // Only rows below PARENT_RULE pass, which leaves out parent rules and categories; a
            // sub-rule is kept when it shares any bit with the mask, e.g. mask 3 keeps types 1, 2
            // and 3 but not 4.
            if (type > 0 && ruleType < RuleConstants.PARENT_RULE && (ruleType & type) != 0 && (parents == null || parents.contains(rule.get("PARENT_RULE_ID")))) {
                ids.put(rule.get("RULE_ID"));
            }
        }
        // The request object itself is changed and returned.
        json.put("sub_rule_ids", ids);
        return json;
    }

    /**
     * The request with "categories": per category (of category_type, default 5000) and parent rule
     * of the compliance (rule_ids, compliance_ids or compliance_id), how many of the computers
     * (device_ids; none means every managed computer of the customer) are compliant, non-compliant,
     * yet to check or not applicable, taking only the parent rules of sub_rule_ids when given.
     */
    public JSONObject getCategoryRulesDetails(JSONObject json) throws Exception {
        // Works on a copy made through toString, so the caller's request gets no categories key.
        JSONObject result = new JSONObject(json.toString());
        int categoryType = json.optInt("category_type", RuleConstants.RULE_CATEGORY_GROUP);
        Set<Long> parents = parentRuleIds(json);
        Set<Long> subScope = json.has("sub_rule_ids") ? ids(json.getJSONArray("sub_rule_ids")) : null;
        // A null or absent device_ids gives an empty set, which falls back to every managed
        // computer; duplicate ids collapse into one.
        List<Long> devices = new ArrayList<Long>(ids(json.optJSONArray("device_ids")));
        if (devices.isEmpty()) {
            devices = managedDevices();
        }
        // One query per compliance id; a device without any result row is absent from the map and
        // counts as yet to check for every rule.
        Map<Long, Map<Long, Integer>> results = results(devices, complianceIds(json));
        List<Row> rules = rules();
        JSONArray categories = new JSONArray();
        // Categories come out in RULE_ID order, as do their parents and sub-rules, since every
        // list is taken from the sorted rule table.
        for (Row category : rules) {
            if ((Integer) category.get("RULE_TYPE") != categoryType) {
                continue;
            }
            JSONArray ruleArray = new JSONArray();
            Map<Long, Integer> deviceStatus = new HashMap<Long, Integer>();
            // Using the parent set as scope keeps only the category's rules that are in scope; a
            // parent with no sub-rule left in subScope is skipped, so sub_rule_ids narrows which
            // parents are reported.
            for (Row parent : children(rules, (Long) category.get("RULE_ID"), parents)) {
                List<Row> subs = children(rules, (Long) parent.get("RULE_ID"), subScope);
                if (subs.isEmpty()) {
                    continue;
                }
                // The slots follow ORDER: non-compliant, compliant, yet to check, not applicable,
                // the same positions that putCounts writes.
                int[] counts = new int[4];
                for (Long device : devices) {
                    int status = status(results.get(device), parent);
                    counts[index(status)]++;
                    // A device's category status is the highest ranked of its rule statuses:
                    // compliant on one rule and yet to check on another gives compliant, while any
                    // non-compliant rule makes the device non-compliant.
                    deviceStatus.put(device, worse(deviceStatus.get(device), status));
                }
                JSONObject ruleJSON = rule(parent);
                putCounts(ruleJSON, counts);
                ruleArray.put(ruleJSON);
            }
            // A category with no parent rule left is dropped rather than reported with zeros; with
            // no devices at all, a category that has rules still appears with every count zero.
            if (ruleArray.length() == 0) {
                continue;
            }
            // Each device entered deviceStatus when its first rule was counted, so these four
            // counts add up to the number of devices.
            int[] counts = new int[4];
            for (Integer status : deviceStatus.values()) {
                counts[index(status)]++;
            }
            JSONObject categoryJSON = new JSONObject();
            categoryJSON.put("category_id", category.get("RULE_ID"));
            categoryJSON.put("category_name", category.get("RULE_NAME"));
            putCounts(categoryJSON, counts);
            categoryJSON.put("rules", ruleArray);
            categories.put(categoryJSON);
        }
        result.put("categories", categories);
        return result;
    }

    /** The parent rules of rule_ids (or of the compliance), each with its category and sub-rules. */
    public JSONArray getAllRulesDetails(JSONObject json) throws Exception {
        // No sub_rule_ids filter applies here, so every sub-rule of each parent is listed.
        Set<Long> parents = parentRuleIds(json);
        List<Row> rules = rules();
        JSONArray array = new JSONArray();
        for (Row parent : rules) {
            // Ids in the set that belong to sub-rules or categories are skipped by the RULE_TYPE
            // check, and ids with no row produce nothing.
            if (!parents.contains(parent.get("RULE_ID")) || (Integer) parent.get("RULE_TYPE") != RuleConstants.PARENT_RULE) {
                continue;
            }
            array.put(parentRule(parent, children(rules, (Long) parent.get("RULE_ID"), null)));
        }
        return array;
    }

    /**
     * Per computer of device_ids and compliance of compliance_ids: its status and that of each parent
     * rule, with the rule's sub-rules, taking only the parent rules of the sub_rules given.
     */
    public JSONArray getCompllianceDetailsForDevice(JSONObject json) throws Exception {
        // device_ids and compliance_ids are required here; getJSONArray throws JSONException when
        // either is missing.
        List<Long> devices = new ArrayList<Long>(ids(json.getJSONArray("device_ids")));
        JSONArray complianceIds = json.getJSONArray("compliance_ids");
        // The key read here is sub_rules, not the sub_rule_ids that the other methods read.
        Set<Long> subScope = json.has("sub_rules") ? ids(json.getJSONArray("sub_rules")) : null;
        List<Row> rules = rules();
        JSONArray array = new JSONArray();
        for (Long device : devices) {
            for (int c = 0; c < complianceIds.length(); c++) {
                JSONObject request = new JSONObject();
                // A null entry leaves the request without compliance_id, so parentRuleIds takes
                // every parent rule and request.opt below passes null as the compliance id.
                if (!complianceIds.isNull(c)) {
                    request.put("compliance_id", complianceIds.getLong(c));
                }
                Set<Long> parents = parentRuleIds(request);
                // Queries run per device and compliance pair, so n devices and m compliances cost
                // n times m result queries plus the parent-rule lookups; a device with no rows
                // gets null and every rule reads yet to check.
                Map<Long, Integer> deviceResults = results(Collections.singletonList(device), Collections.singletonList(request.opt("compliance_id"))).get(device);
                Integer deviceStatus = null;
                JSONArray ruleArray = new JSONArray();
                for (Row parent : rules) {
                    if (!parents.contains(parent.get("RULE_ID")) || (Integer) parent.get("RULE_TYPE") != RuleConstants.PARENT_RULE) {
                        continue;
                    }
                    List<Row> subs = children(rules, (Long) parent.get("RULE_ID"), subScope);
                    if (subs.isEmpty()) {
                        continue;
                    }
                    int status = status(deviceResults, parent);
                    // deviceStatus stays null until a parent rule qualifies; worse then keeps the
                    // highest ranked status.
                    deviceStatus = worse(deviceStatus, status);
                    ruleArray.put(parentRule(parent, subs).put("status", status));
                }
                JSONObject deviceJSON = new JSONObject();
                deviceJSON.put("device_id", device);
                deviceJSON.put("compliance_id", complianceIds.opt(c));
                // With no qualifying parent rule, the device is reported as not applicable with an
                // empty rules array.
                deviceJSON.put("status", deviceStatus == null ? RuleConstants.NOT_APPLICABLE : deviceStatus);
                deviceJSON.put("rules", ruleArray);
                array.put(deviceJSON);
            }
        }
        return array;
    }

    /** rule_ids if given, else the parent rules of compliance_ids (null entries: all) or compliance_id. */
    private Set<Long> parentRuleIds(JSONObject json) throws Exception {
        // rule_ids wins over any compliance key, and its ids are returned as given, without
        // checking that they are parent rules.
        if (json.has("rule_ids")) {
            return ids(json.getJSONArray("rule_ids"));
        }
        Set<Long> parents = new LinkedHashSet<Long>();
        JSONArray complianceIds = json.optJSONArray("compliance_ids");
        if (complianceIds == null) {
            // Without compliance_ids, a one-entry array is built from compliance_id, or from
            // JSONObject.NULL when that is absent too, which selects every parent rule.
            complianceIds = new JSONArray().put(json.has("compliance_id") ? json.get("compliance_id") : JSONObject.NULL);
        }
        // An empty compliance_ids array gives an empty set, so callers then report no rules.
        for (int i = 0; i < complianceIds.length(); i++) {
            JSONObject request = new JSONObject();
            if (!complianceIds.isNull(i)) {
                request.put("compliance_id", complianceIds.getLong(i));
            }
            // The set joins the rules of all the compliances, dropping duplicates and keeping the
            // order in which ids were first seen.
            parents.addAll(ids(new ComplianceProfileHandler().getRuleIDSForComplianceID(request).getJSONArray("rule_ids")));
        }
        return parents;
    }

    /**
     * A null array gives an empty set; every entry must convert to long, or getLong throws.
     */
    private static Set<Long> ids(JSONArray array) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    /**
     * Reads the whole rule table sorted by RULE_ID ascending; each public method loads it once and
     * filters it in memory.
     */
    private static List<Row> rules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceRules"));
        sq.addSelectColumn(Column.getColumn("ComplianceRules", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("ComplianceRules", "RULE_ID"), true));
        return list(DataAccess.get(sq).getRows("ComplianceRules"));
    }

    /** The rules under parentId, limited to scope when given. */
    private static List<Row> children(List<Row> rules, Long parentId, Set<Long> scope) {
        List<Row> children = new ArrayList<Row>();
        for (Row rule : rules) {
            // equals on parentId is false for a null PARENT_RULE_ID, so rows without a parent
            // never count as anyone's children.
            if (parentId.equals(rule.get("PARENT_RULE_ID")) && (scope == null || scope.contains(rule.get("RULE_ID")))) {
                children.add(rule);
            }
        }
        return children;
    }

    /** The managed computers of the current customer. */
    private static List<Long> managedDevices() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
        // The inner join keeps only resources that have a ManagedComputer row; BMPCriteria's
        // managed criteria narrows them further, and the customer comes from CustomerInfoUtil.
        sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)
                .and(BMPCriteria.getManagedCriteria()));
        List<Long> devices = new ArrayList<Long>();
        for (Row row : list(DataAccess.get(sq).getRows("Resource"))) {
            devices.add((Long) row.get("RESOURCE_ID"));
        }
        return devices;
    }

    /** compliance_ids, else compliance_id; a null entry stands for a profile without compliance id. */
    private static List<Object> complianceIds(JSONObject json) {
        JSONArray array = json.optJSONArray("compliance_ids");
        List<Object> ids = new ArrayList<Object>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // A JSON null entry becomes a Java null and is kept, so it still yields one query.
            ids.add(array.isNull(i) ? null : array.getLong(i));
        }
        if (array == null) {
            // Without compliance_ids there is exactly one entry, which is null when compliance_id
            // is absent too; an empty compliance_ids array yields an empty list and so no results.
            ids.add(json.has("compliance_id") ? json.getLong("compliance_id") : null);
        }
        return ids;
    }

    /** Parent-rule results per computer under the compliance ids, the worst where several give one. */
    private static Map<Long, Map<Long, Integer>> results(List<Long> devices, List<Object> complianceIds) throws Exception {
        Map<Long, Map<Long, Integer>> results = new HashMap<Long, Map<Long, Integer>>();
        for (Object complianceId : complianceIds) {
            // One query per compliance id, each limited to the given devices.
            Criteria criteria = new Criteria(Column.getColumn("ResourceToComplianceRules", "MANAGED_RESOURCE_ID"), devices.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ResourceToComplianceRules", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL));
            for (Row row : list(DataAccess.get("ResourceToComplianceRules", criteria).getRows("ResourceToComplianceRules"))) {
                Long device = (Long) row.get("MANAGED_RESOURCE_ID");
                if (!results.containsKey(device)) {
                    results.put(device, new HashMap<Long, Integer>());
                }
                Long rule = (Long) row.get("RULE_ID");
                // Results for the same device and rule under several compliances merge by rank:
                // COMPLIANT under one and NON_COMPLIANT under another stores NON_COMPLIANT.
                results.get(device).put(rule, worse(results.get(device).get(rule), (Integer) row.get("STATUS")));
            }
        }
        return results;
    }

    private static int status(Map<Long, Integer> results, Row parent) {
        // A device missing from the map and a rule missing from its map both read as YET_TO_CHECK;
        // NOT_APPLICABLE can come only from a stored result.
        Integer result = results == null ? null : results.get(parent.get("RULE_ID"));
        return result == null ? RuleConstants.YET_TO_CHECK : result;
    }

    /**
     * Ranks the statuses, highest first; the positions also serve as the count slots of putCounts,
     * so both must change together.
     */
    private static final int[] ORDER = {RuleConstants.NON_COMPLIANT, RuleConstants.COMPLIANT, RuleConstants.YET_TO_CHECK, RuleConstants.NOT_APPLICABLE};

    private static int index(int status) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == status) {
                return i;
            }
        }
        // An unknown status takes the last slot, so it ranks and counts as not applicable.
        return ORDER.length - 1;
    }

    /** Non-compliant before compliant before yet to check before not applicable. */
    private static int worse(Integer a, int b) {
        // The lower index wins and a tie keeps a; e.g. worse(YET_TO_CHECK, COMPLIANT) gives
        // COMPLIANT, since index 1 beats index 2.
        return a == null || index(b) < index(a) ? b : a;
    }

    private static void putCounts(JSONObject json, int[] counts) {
        // The keys follow ORDER's positions 0 to 3.
        json.put("non_compliant_count", counts[0]);
        json.put("compliant_count", counts[1]);
        json.put("yet_to_check_count", counts[2]);
        json.put("not_applicable_count", counts[3]);
    }

    private static JSONObject rule(Row rule) {
        JSONObject json = new JSONObject();
        json.put("rule_id", rule.get("RULE_ID"));
        json.put("rule_name", rule.get("RULE_NAME"));
        json.put("criticality", rule.get("CRITICALITY"));
        return json;
    }

    /** A parent rule with its category and the given sub-rules. */
    private static JSONObject parentRule(Row parent, List<Row> subs) {
        JSONObject ruleJSON = rule(parent);
        // A parent rule's PARENT_RULE_ID is its category.
        ruleJSON.put("category_id", parent.get("PARENT_RULE_ID"));
        JSONArray subArray = new JSONArray();
        for (Row sub : subs) {
            // Each sub-rule also carries rule_type, its bit mask.
            subArray.put(rule(sub).put("rule_type", sub.get("RULE_TYPE")));
        }
        ruleJSON.put("sub_rules", subArray);
        return ruleJSON;
    }

    /**
     * Drains a raw persistence Iterator into a list, casting each element to Row.
     */
    private static List<Row> list(Iterator rows) {
        List<Row> list = new ArrayList<Row>();
        while (rows.hasNext()) {
            list.add((Row) rows.next());
        }
        return list;
    }
}
