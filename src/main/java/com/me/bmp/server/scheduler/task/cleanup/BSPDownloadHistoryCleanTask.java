/*
 * Deletes stale browser download history in one run: first rows older than 30 days, then rows in
 * other tables that nothing refers to any more. The steps run in a fixed order because each orphan
 * check relies on earlier deletes having removed the rows it looks for. An exception stops the
 * remaining steps and is logged at SEVERE without being rethrown, so the scheduler sees a normal
 * return. getSiteIdList is a separate helper that reads one column of a table in pages of 500.
 */
package com.me.bmp.server.scheduler.task.cleanup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to clean the old download history data
 * where the tables are DownloadsInfo, FileInfo, ResourceToWebDomains, Sites,
 * WebDomainDetails, WebDomainGroupMapping, WebDomains.
 */
public class BSPDownloadHistoryCleanTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName());

    @Override
    public void executeTask(Properties props) {
        LOGGER.log(Level.FINE, "BSPDownloadHistoryCleanTask and properties {0}", props);
        // The cutoff is the current time minus 30 calendar days, in epoch milliseconds; only rows
        // strictly older than it are treated as stale.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        Long timeLimit = cal.getTimeInMillis();
        List siteIdList = new ArrayList();
        int count = 0;
        try {
//          ********* ResourceToWebDomains ************  
            Criteria cri = new Criteria(Column.getColumn("ResourceToWebDomains", "UPDATED_TIME"), timeLimit, QueryConstants.LESS_THAN);
            // ResourceToWebDomains rows whose UPDATED_TIME is exactly at the cutoff are kept,
            // because the test is LESS_THAN.
            DataAccess.delete("ResourceToWebDomains",cri);

//          ********* DownloadsInfo ************
            Criteria crit = new Criteria(Column.getColumn("DownloadsInfo", "END_TIME"), timeLimit, QueryConstants.LESS_THAN)
                    .and(new Criteria(Column.getColumn("DownloadsInfo", "START_TIME"), timeLimit, QueryConstants.LESS_THAN));
            // A download is removed only when both START_TIME and END_TIME fall before the cutoff.
            DataAccess.delete("DownloadsInfo",crit);
            
//          ********* FileInfo ************
            DeleteQuery deQ = new DeleteQueryImpl("FileInfo");
            // The left join and the null check on DownloadsInfo.FILE_ID select FileInfo rows that
            // no download refers to. This includes files orphaned by the delete just above, which
            // running this step earlier would leave behind.
            deQ.addJoin(new Join("FileInfo", "DownloadsInfo", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
            deQ.setCriteria(new Criteria(Column.getColumn("DownloadsInfo", "FILE_ID"), null, QueryConstants.EQUAL));
            DataAccess.delete(deQ);
            
//          ********* Sites ************
            DeleteQuery dq = new DeleteQueryImpl("Sites");
            // A site of type 64008 is deleted only when its WebDomainDetails row is referenced by
            // no ResourceToWebDomains row, no download URL and no referrer URL. DownloadsInfo is
            // joined twice, the second time under the alias ReferredDownload, so the download-URL
            // and referrer checks read separate join results.
            dq.addJoin(new Join("Sites", "WebDomainDetails", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_DETAILS_ID"}, Join.INNER_JOIN));
            dq.addJoin(new Join("WebDomainDetails", "ResourceToWebDomains", new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
            dq.addJoin(new Join("WebDomainDetails", "DownloadsInfo", new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"DOWNLOAD_URL_ID"}, Join.LEFT_JOIN));
            dq.addJoin(new Join("WebDomainDetails", "DownloadsInfo", new String[]{"WEB_DOMAIN_DETAILS_ID"}, new String[]{"REFERRER_URL_ID"}, "WebDomainDetails", "ReferredDownload", Join.LEFT_JOIN));
            Criteria crite = new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64008, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ResourceToWebDomains", "WEB_DOMAIN_ID"), null, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("DownloadsInfo", "DOWNLOAD_URL_ID"), null, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ReferredDownload", "REFERRER_URL_ID"), null, QueryConstants.EQUAL));
            dq.setCriteria(crite);
            DataAccess.delete(dq);
            
//          ********* WebDomainDetails ************
            DeleteQuery del = new DeleteQueryImpl("Sites");
            // Deletes sites of type 64004 whose WebDomains row has no matching WebDomainDetails
            // row, found through the left join and the null check.
            del.addJoin(new Join("Sites", "WebDomains", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            del.addJoin(new Join("WebDomains", "WebDomainDetails", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
            del.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64004, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(del);

//          ********* WebDomainGroupMapping ************
            DeleteQuery dQuery = new DeleteQueryImpl("Sites");
            // Uses the same pattern for site type 64002: the site is deleted when its WebDomains
            // id is not a GROUP_ID in WebDomainGroupMapping.
            dQuery.addJoin(new Join("Sites", "WebDomains", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            dQuery.addJoin(new Join("WebDomains", "WebDomainGroupMapping", new String[]{"WEB_DOMAIN_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
            dQuery.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64002, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(dQuery);
            
//          ********* WebDomainGroupMapping ************
            DeleteQuery query = new DeleteQueryImpl("Sites");
            // Repeats the previous query for site type 64001.
            query.addJoin(new Join("Sites", "WebDomains", new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("WebDomains", "WebDomainGroupMapping", new String[]{"WEB_DOMAIN_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64001, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(query);

        }catch (DataAccessException ex) {
            Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Exception e){
            Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    /**
     * Collects every value of columnName from tableName by first counting rows, then fetching
     * pages of 500 with a 1-based start index. With 1,200 rows the pages start at 1, 501 and 1001,
     * and the loop ends when startIndex reaches 1501. An empty table gives a count of 0, skips the
     * loop and returns an empty list, and duplicate values are kept.
     */
    public List getSiteIdList(String tableName, String columnName) throws DataAccessException, Exception {
        List siteList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).count());
        int count = DBUtil.getRecordCount(sq);
        // The count column is removed before paging, so the paged query selects only the table's
        // own columns.
        sq.removeSelectColumn(Column.getColumn(tableName, columnName).count());
        int startIndex = 1;
        int limit = 500;
        DataObject dataObject;
        Iterator dataItr;
        Row siteRow;
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        while (startIndex <= count) {
            // The range is reset on each pass of the same query object, so only the start index
            // changes between pages.
            sq.setRange(new Range(startIndex, limit));
            dataObject = DataAccess.get(sq);
            dataItr = dataObject.getRows(tableName);
            while (dataItr.hasNext()) {
                siteRow = (Row) dataItr.next();
                siteList.add(siteRow.get(columnName));
            }
            startIndex += limit;
        }
        return siteList;
    }
}
