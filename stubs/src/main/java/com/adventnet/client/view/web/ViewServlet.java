// Stand-in for the framework's view host: GET /bmp/views/<viewName>?<params> runs the view through
// its controller and answers {"rows":[{column alias: value}], "total": n}. Paging: page (from 1)
// and limit (rows per page; all rows when absent). A SQL view's rows are sorted here by sortColumn
// (a result label) and sortOrder (desc); a table view's controller sorts its query.
package com.adventnet.client.view.web;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());
    private static final Pattern VARIABLE = Pattern.compile("%([A-Z_]+)%");
    /** The bitwise AND of two names or numbers, which H2 spells BITAND(a, b). */
    private static final Pattern BIT_AND = Pattern.compile("([\\w.]+)\\s*&\\s*([\\w.]+)");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        JSONObject out;
        try {
            ViewModel model = ViewModel.getViewModel(name);
            if (model == null) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                out = new JSONObject().put("error", "unknown view " + name);
            } else {
                out = run(new ViewContext(req, model));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "View " + name + " failed", ex);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            out = new JSONObject().put("error", String.valueOf(ex.getMessage()));
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(out.toString());
    }

    /** Builds the view's SQL through its controller, then counts and fetches the rows. */
    static JSONObject run(ViewContext ctx) throws Exception {
        ViewModel model = ctx.getModel();
        Object controller = Class.forName(model.getControllerClassName()).getDeclaredConstructor().newInstance();
        String sql;
        if (model.getSqlTemplate() == null) {
            TableViewController table = (TableViewController) controller;
            SelectQuery query = table.getSelectQuery(model.getViewName(), ctx);
            table.setCriteria(query, ctx);
            sql = RelationalAPI.getInstance().getSelectSQL(query);
        } else {
            Matcher m = VARIABLE.matcher(model.getSqlTemplate());
            StringBuffer filled = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(filled, Matcher.quoteReplacement(((SqlViewController) controller).getVariableValue(ctx, m.group(1))));
            }
            sql = BIT_AND.matcher(m.appendTail(filled)).replaceAll("BITAND($1, $2)");
        }
        String limit = ctx.getRequest().getParameter("limit");
        String page = ctx.getRequest().getParameter("page");
        JSONObject out = new JSONObject();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM (" + sql + ") viewrows"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                out.put("total", rs.getLong(1));
            }
            String sort = ctx.getRequest().getParameter("sortColumn");
            if (model.getSqlTemplate() != null && sort != null) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ResultSetMetaData md = ps.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        if (md.getColumnLabel(i).equalsIgnoreCase(sort)) {
                            sql = "SELECT * FROM (" + sql + ") viewrows ORDER BY " + i + ("desc".equalsIgnoreCase(ctx.getRequest().getParameter("sortOrder")) ? " DESC" : "");
                            break;
                        }
                    }
                }
            }
            if (limit != null && limit.matches("\\d+")) {
                long pageNo = page != null && page.matches("\\d+") ? Math.max(1, Long.parseLong(page)) : 1;
                sql = sql + " OFFSET " + (pageNo - 1) * Long.parseLong(limit) + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
            }
            JSONArray rows = new JSONArray();
            try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        row.put(md.getColumnLabel(i), v instanceof Array ? new JSONArray(((Array) v).getArray()) : v == null ? JSONObject.NULL : v);
                    }
                    rows.put(row);
                }
            }
            out.put("rows", rows);
        }
        return out;
    }
}
