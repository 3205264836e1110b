/*
 * Lists, for the current customer, which detected browser extensions hold the given permissions.
 * One query joins each permission to its detections, and the detections to extension details. It
 * keeps only the requested permission ids and the current customer. The rows are then folded into
 * one JSON entry per permission.
 */
package com.me.bmp.server.permissions;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extension permissions seen in the inventory.
 */
public class PermissionFacade {

    /** nativeMessaging and webRequest: the permissions the browser facade calls dangerous. */
    private static final Long[] DANGEROUS_PERMISSIONS = {28L, 55L};

    /**
     * {"dangerous_permission": [{permission_id, permission_name, extension_ids}]}: per permission of
     * permission_ids (default: the dangerous ones), the current customer's extensions (EXTENSION_ID)
     * detected with it; a permission no extension has is left out.
     */
    public JSONObject getDangerousPermissions(JSONObject json) throws Exception {
        // A missing or empty permission_ids array leaves ids empty, which selects the built-in
        // dangerous set; an entry that is not a number makes getLong throw.
        JSONArray permissionIds = json.optJSONArray("permission_ids");
        List<Object> ids = new ArrayList<Object>();
        for (int i = 0; permissionIds != null && i < permissionIds.length(); i++) {
            ids.add(permissionIds.getLong(i));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
        // Detections point to a permission through EXTN_PERMISSIONS and to an extension group
        // through EXTENSION_GROUP_ID; the inner joins drop permissions with no detection, so those
        // never appear in the result.
        sq.addJoin(new Join("ExtensionPermissions", "DetectedExtensionPermission", new String[]{"PERMISSIONS_ID"}, new String[]{"EXTN_PERMISSIONS"}, Join.INNER_JOIN));
        sq.addJoin(new Join("DetectedExtensionPermission", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"));
        sq.addSelectColumn(Column.getColumn("ExtensionPermissions", "PERMISSIONS"));
        sq.addSelectColumn(Column.getColumn("ExtensionDetails", "EXTENSION_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), ids.isEmpty() ? DANGEROUS_PERMISSIONS : ids.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)));
        // Sorting by permission and then by extension makes the map below keep permissions in
        // ascending id order, with each extension list ascending.
        sq.addSortColumn(new SortColumn(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), true));
        sq.addSortColumn(new SortColumn(Column.getColumn("ExtensionDetails", "EXTENSION_ID"), true));
        Map<Object, JSONObject> permissions = new LinkedHashMap<Object, JSONObject>();
        // try-with-resources closes the connection whether or not the query or the loop throws.
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                Object permissionId = ds.getValue("PERMISSIONS_ID");
                // The first row of a permission creates its entry, and later rows only append an
                // extension id. For rows (28,a), (28,b), (55,c) the result holds 28 with [a,b] and
                // 55 with [c].
                JSONObject permission = permissions.get(permissionId);
                if (permission == null) {
                    permission = new JSONObject();
                    permission.put("permission_id", permissionId);
                    permission.put("permission_name", ds.getValue("PERMISSIONS"));
                    permission.put("extension_ids", new JSONArray());
                    permissions.put(permissionId, permission);
                }
                permission.getJSONArray("extension_ids").put(ds.getValue("EXTENSION_ID"));
            }
            ds.close();
        }
        JSONObject response = new JSONObject();
        response.put("dangerous_permission", new JSONArray(permissions.values()));
        return response;
    }
}
