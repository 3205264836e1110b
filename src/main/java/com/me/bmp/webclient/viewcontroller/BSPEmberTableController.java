package com.me.bmp.webclient.viewcontroller;

import com.adventnet.client.view.web.TableViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the table views: the query comes from the view definition, and the table's own search
 * (searchColumn, searchValue) and sort (sortColumn, sortOrder asc/desc) request parameters are
 * applied to it. A column is named by its result label or as Table.COLUMN and must be one the view
 * selects.
 */
public class BSPEmberTableController implements TableViewController {

    /** A new query from the view definition; its criteria are left to setCriteria. */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        return viewCtx.getModel().getSelectQuery();
    }

    /** ANDs the search onto the criteria already set and adds the chosen sort; adds no select column. */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Column search = findColumn(query, request.getParameter("searchColumn"));
        String value = request.getParameter("searchValue");
        if (search != null && value != null && !value.isEmpty()) {
            Criteria cri = new Criteria(search, value, QueryConstants.CONTAINS, false);
            query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(cri) : cri);
        }
        Column sort = findColumn(query, request.getParameter("sortColumn"));
        if (sort != null) {
            query.addSortColumn(new SortColumn(sort, !"desc".equalsIgnoreCase(request.getParameter("sortOrder"))));
        }
    }

    /** The plain table column the view selects under that alias or Table.COLUMN name, or null. */
    private static Column findColumn(SelectQuery query, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Object o : query.getSelectColumns()) {
            Column col = (Column) o;
            if (col.getTableAlias() != null && col.getColumnName() != null
                    && (name.equalsIgnoreCase(col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName())
                            || name.equalsIgnoreCase(col.getTableAlias() + "." + col.getColumnName()))) {
                return Column.getColumn(col.getTableAlias(), col.getColumnName());
            }
        }
        return null;
    }
}
