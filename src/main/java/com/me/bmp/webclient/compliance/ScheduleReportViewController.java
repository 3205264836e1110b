/*
 * Supplies the query for a scheduled-report table view. The superclass query is extended with an
 * inner-join chain that runs from scheduled report tasks through report, category and module
 * relations to the owning application. Results are limited to the application named "BSP" and
 * grouped on task and schedule columns. setCriteria then limits the rows to the current customer's
 * tasks. getSelectQuery replaces the query's criteria outright, while setCriteria ANDs onto
 * whatever criteria the query already holds.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;

import java.util.ArrayList;
import java.util.List;

public class ScheduleReportViewController extends BSPEmberTableController {

    @Override
    public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
        // The superclass runs first so its criteria are in place before the customer filter is
        // combined with them; if it leaves none, the customer filter becomes the whole criteria.
        super.setCriteria(sQuery, viewCtx);
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerCri = new Criteria(Column.getColumn("ScheduleRepTask", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(customerCri) : customerCri);
    }

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.getSelectQuery(customViewId, viewCtx);

        // Every join is inner, so a task missing any link in the chain down to DMApplication drops
        // out of the result rather than appearing with empty fields.
        Join smartSchedToRepJoin = new Join("ScheduleRepTask", "ScheduleRepToReportRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(smartSchedToRepJoin);

        Join smartSchedToProfRel = new Join("ScheduleRepToReportRel", "ViewParams", new String[]{"REPORT_ID"}, new String[]{"VIEW_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(smartSchedToProfRel);

        Join reportSubCategoryJoin = new Join("ViewParams", "ReportSubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(reportSubCategoryJoin);

        Join reportCategoryJoin = new Join("ReportSubCategory", "ReportCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(reportCategoryJoin);

        Join reportModuleRelationJoin = new Join("ReportCategory", "ReportModuleRelation", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(reportModuleRelationJoin);

        Join applnToRepModuleRelationJoin = new Join("ReportModuleRelation", "DMApplnToDCUserModRel", new String[]{"MODULE_ID"}, new String[]{"DC_MODULE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(applnToRepModuleRelationJoin);

        Join applnJoin = new Join("DMApplnToDCUserModRel", "DMApplication", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(applnJoin);

        // Only scheduled reports belonging to the BSP application
        Criteria cr = new Criteria(new Column("DMApplication", "DMAPPLICATION_NAME"), "BSP", QueryConstants.EQUAL);
        // setCriteria replaces any criteria carried by the superclass query, so the
        // application-name condition is the only one on the query returned here.
        selectQuery.setCriteria(cr);

        // The join chain can match one task through several relation rows; grouping on these
        // columns collapses such rows into one per distinct combination.
        List<Column> columnList = new ArrayList<>();

        // TaskDetails and ScheduledTaskDetails are not joined here, so the superclass query must
        // already contain them for these grouped columns to resolve.
        columnList.add(Column.getColumn("TaskDetails", "TASK_ID"));
        columnList.add(Column.getColumn("TaskDetails", "TASKNAME"));
        columnList.add(Column.getColumn("TaskDetails", "OWNER"));
        columnList.add(Column.getColumn("TaskDetails", "CREATIONTIME"));
        columnList.add(Column.getColumn("TaskDetails", "STARTTIME"));
        columnList.add(Column.getColumn("TaskDetails", "COMPLETIONTIME"));
        columnList.add(Column.getColumn("TaskDetails", "STATUS"));
        columnList.add(Column.getColumn("ScheduledTaskDetails", "REPEAT_FREQUENCY"));
        columnList.add(Column.getColumn("ScheduledTaskDetails", "SCHEDULER_CLASS_ID"));
        columnList.add(Column.getColumn("ScheduleRepTask", "REPORT_FORMAT"));
        columnList.add(Column.getColumn("ScheduleRepTask", "EMAIL_ADDRESS"));
        columnList.add(Column.getColumn("ScheduleRepTask", "CUSTOMER_ID"));
        GroupByClause groupByClause = new GroupByClause(columnList);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }
}
