/*
 * Stores the security section of an Internet-options scan. The scanned user's COMPUTER_USER_ID is
 * looked up once by resource id and user name. Every setting of each known category is then tagged
 * with that id and handed to the populator, together with a ZoneMapper naming that category's
 * table. Categories missing from the section are skipped, and keys not in CATEGORIES are never
 * read.
 */
package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;
import com.me.bmp.server.inv.util.JsonTableMapper;
import com.me.bmp.server.util.BSPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inetcpl.Security: the Internet-options security settings of the scanned user, grouped by
 * category, e.g. {"ActiveX": [{"Zone": 3, "Setting": "1200", "Value": 0}, ...], "Scripting": [...]}.
 * Each category is stored in its table IE&lt;category&gt;Zone, under the user's COMPUTER_USER_ID.
 */
public class ZoneDetailsBMPImpl implements BMPInventory {

    /**
     * Each key also gives the table name by wrapping it, so ActiveX becomes IEActiveXZone.
     */
    private static final String[] CATEGORIES = {"ActiveX", "Miscellaneous", "Downloads", "UserAuthentication", "Scripting", "DotNETFramework"};

    public boolean populateInventoryData(BMPInvdetails details) throws Exception {
        JSONObject security = (JSONObject) details.getResponseData();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UsersInComputer"));
        sq.addSelectColumn(Column.getColumn("UsersInComputer", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("UsersInComputer", "MANAGED_RESOURCE_ID"), details.getResourceId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UsersInComputer", "NAME"), details.getUserName(), QueryConstants.EQUAL)));
        // getFirstValue takes the first matching UsersInComputer row; that one id is used for
        // every setting of this scan.
        Object userId = BSPUtil.getPersistence().get(sq).getFirstValue("UsersInComputer", "COMPUTER_USER_ID");
        for (String category : CATEGORIES) {
            JSONArray settings = security.optJSONArray(category);
            // The settings != null test skips a category absent from the section, since
            // optJSONArray gives null then.
            for (int i = 0; settings != null && i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                setting.put("computer_user_id", userId);
                // A new mapper per setting, carrying the category's table name.
                BMPInvDataPopulator.getInstance().addorUpdateZoneDetails(details.getResourceId(), new ZoneMapper("IE" + category + "Zone"), setting);
            }
        }
        return true;
    }

    /**
     * Mapper whose table is chosen when it is built; the columns are the same for every category,
     * so {Zone: 3, Setting: "1200", Value: 0} plus computer_user_id becomes a row with ZONE 3,
     * SETTING 1200, SETTING_VALUE 0.
     */
    static class ZoneMapper implements JsonTableMapper {

        private final String table;

        ZoneMapper(String table) {
            this.table = table;
        }

        public String getTableName() {
            return table;
        }

        public String[][] getColumnMapping() {
            return new String[][]{{"computer_user_id", "COMPUTER_USER_ID"}, {"Zone", "ZONE"}, {"Setting", "SETTING"}, {"Value", "SETTING_VALUE"}};
        }
    }
}
