// Stand-in for the framework's view configuration: one view of the views file (bmp/views.xml in
// the main resources), naming its controller and either a base query or a SQL template. A view
// element may carry several names (comma-separated), one view each.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewModel {

    private static Map<String, ViewModel> views;

    private final String viewName;
    private final String controller;
    private final Element query;
    private final String sqlTemplate;

    private ViewModel(String viewName, Element view) {
        this.viewName = viewName;
        controller = view.getAttribute("controller");
        NodeList q = view.getElementsByTagName("query");
        query = q.getLength() > 0 ? (Element) q.item(0) : null;
        NodeList sql = view.getElementsByTagName("sql");
        sqlTemplate = sql.getLength() > 0 ? sql.item(0).getTextContent().trim() : null;
    }

    /** The view of that name in the views file, or null. */
    public static synchronized ViewModel getViewModel(String viewName) throws Exception {
        if (views == null) {
            Map<String, ViewModel> all = new HashMap<>();
            try (InputStream in = ViewModel.class.getClassLoader().getResourceAsStream("bmp/views.xml")) {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("view");
                for (int i = 0; i < list.getLength(); i++) {
                    Element view = (Element) list.item(i);
                    for (String name : view.getAttribute("name").split(",")) {
                        all.put(name.trim(), new ViewModel(name.trim(), view));
                    }
                }
            }
            views = all;
        }
        return views.get(viewName);
    }

    public String getViewName() {
        return viewName;
    }

    public String getControllerClassName() {
        return controller;
    }

    /** The SQL template with its %VARIABLE% slots, or null for a table view. */
    public String getSqlTemplate() {
        return sqlTemplate;
    }

    /**
     * A new query from the view's base query: &lt;query table="T" columns="T.A, U.B as ALIAS"&gt; with
     * &lt;join table="U" on="T.X=U.Y" type="left"/&gt; children (inner when no type); an on pair U.Z=61 is a
     * condition of the join.
     */
    public SelectQuery getSelectQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(query.getAttribute("table")));
        NodeList joins = query.getElementsByTagName("join");
        for (int i = 0; i < joins.getLength(); i++) {
            Element j = (Element) joins.item(i);
            List<String> baseCols = new ArrayList<String>();
            List<String> refCols = new ArrayList<String>();
            String baseTable = null;
            Criteria condition = null;
            for (String pair : j.getAttribute("on").split(",")) {
                String[] left = pair.split("=")[0].trim().split("\\.");
                String[] right = pair.split("=")[1].trim().split("\\.");
                if (right.length == 1) { // T.C=number: a condition of the join
                    Criteria c = new Criteria(Column.getColumn(left[0], left[1]), Long.valueOf(right[0]), QueryConstants.EQUAL);
                    condition = condition == null ? c : condition.and(c);
                    continue;
                }
                baseTable = left[0];
                baseCols.add(left[1]);
                refCols.add(right[1]);
            }
            int type = "left".equalsIgnoreCase(j.getAttribute("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            sq.addJoin(new Join(Table.getTable(baseTable), Table.getTable(j.getAttribute("table")), baseCols.toArray(new String[0]),
                    refCols.toArray(new String[0]), condition, type));
        }
        for (String col : query.getAttribute("columns").split(",")) {
            String[] parts = col.trim().split("\\s+(?i:as)\\s+");
            String[] name = parts[0].split("\\.");
            sq.addSelectColumn(parts.length > 1 ? Column.getColumn(name[0], name[1], parts[1]) : Column.getColumn(name[0], name[1]));
        }
        return sq;
    }
}
