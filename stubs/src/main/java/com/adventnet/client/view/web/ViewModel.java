// Stand-in for the framework's view configuration: one view of the views file (bmp/views.xml in
// the main resources), naming its controller and either a base query or a SQL template. A view
// element may carry several names (comma-separated), one view each.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.InputStream;
import java.util.HashMap;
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
     * &lt;join table="U" on="T.X=U.Y" type="left"/&gt; children (inner when no type).
     */
    public SelectQuery getSelectQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(query.getAttribute("table")));
        NodeList joins = query.getElementsByTagName("join");
        for (int i = 0; i < joins.getLength(); i++) {
            Element j = (Element) joins.item(i);
            String[] pairs = j.getAttribute("on").split(",");
            String[] baseCols = new String[pairs.length];
            String[] refCols = new String[pairs.length];
            String baseTable = null;
            for (int p = 0; p < pairs.length; p++) {
                String[] sides = pairs[p].split("=");
                baseTable = sides[0].trim().split("\\.")[0];
                baseCols[p] = sides[0].trim().split("\\.")[1];
                refCols[p] = sides[1].trim().split("\\.")[1];
            }
            int type = "left".equalsIgnoreCase(j.getAttribute("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            sq.addJoin(new Join(baseTable, j.getAttribute("table"), baseCols, refCols, type));
        }
        for (String col : query.getAttribute("columns").split(",")) {
            String[] parts = col.trim().split("\\s+(?i:as)\\s+");
            String[] name = parts[0].split("\\.");
            sq.addSelectColumn(parts.length > 1 ? Column.getColumn(name[0], name[1], parts[1]) : Column.getColumn(name[0], name[1]));
        }
        return sq;
    }
}
