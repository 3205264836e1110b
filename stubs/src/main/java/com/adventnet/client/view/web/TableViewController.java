// Stand-in for the framework's contract of a table view controller: the view host calls
// getSelectQuery, then setCriteria once on the same query, then runs it.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

public interface TableViewController {

    SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception;

    void setCriteria(SelectQuery query, ViewContext viewCtx);
}
