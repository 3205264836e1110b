package com.me.bmp.webclient.viewcontroller;

import com.adventnet.client.view.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the SQL views. SCRITERIA is the table's search (searchColumn as Table.COLUMN of the
 * template, searchValue) or (1=1), never empty; CUSTOMERCRITERIA and RESOURCE_CUSTOMER_CRITERIA
 * scope CustomerInfo and Resource to the current customer; every other variable is empty here and
 * is filled by the subclass.
 */
public class BSPEmberSqlViewController implements SqlViewController {

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        if ("CUSTOMERCRITERIA".equals(variableName) || "RESOURCE_CUSTOMER_CRITERIA".equals(variableName)) {
            String table = "CUSTOMERCRITERIA".equals(variableName) ? "CustomerInfo" : "Resource";
            return new Criteria(Column.getColumn(table, "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).toString();
        }
        if (!"SCRITERIA".equals(variableName)) {
            return "";
        }
        HttpServletRequest request = viewCtx.getRequest();
        String column = request.getParameter("searchColumn");
        String value = request.getParameter("searchValue");
        if (column != null && column.matches("[A-Za-z_]\\w*\\.[A-Za-z_]\\w*") && value != null && !value.isEmpty()) {
            String[] name = column.split("\\.");
            return new Criteria(Column.getColumn(name[0], name[1]), value, QueryConstants.CONTAINS, false).toString();
        }
        return "(1=1)";
    }
}
