/*
 * Checks the download-history cleanup by running the host scheduler once its stored schedule is
 * due, against an in-memory database. The test inserts a tree of sites, domains, URLs, visits,
 * downloads and files, with some rows older than 30 days and some recent. It marks the cleanup
 * schedule due and runs every due task. It then checks that old visits and downloads are gone,
 * along with files, URLs and auto-discovered domains that nothing else still refers to.
 */
package com.me.bmp.server.scheduler.task.cleanup;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.Scheduler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J46: the host's stored cleanup schedule, when due, purges history older than 30 days and what only it referenced. */
class BSPDownloadHistoryCleanTaskTest {

    @BeforeAll
    static void db() {
        // Set before any database access, so the scheduler and TestSql use the same named
        // in-memory database.
        System.setProperty("bmp.db.url", "jdbc:h2:mem:cleantask;DB_CLOSE_DELAY=-1");
    }

    @AfterAll
    static void done() {
        System.clearProperty("bmp.db.url");
    }

    @Test
    void oldHistoryAndOrphansGoNewerRowsStay() throws Exception {
        // 31 days back lies past the 30-day limit; one day back lies within it.
        long old = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
        long recent = System.currentTimeMillis() - 24L * 3600 * 1000;
        // Auto-discovered tld 1 -> domain 2 -> host 3 -> URL 4, seen only in old history; user-added URL 5;
        // auto-discovered host 6 -> URL 7, visited recently; auto-discovered tld 8 -> domain 9 with nothing below.
        sql("INSERT INTO Sites VALUES (1, 64001), (2, 64002), (3, 64004), (4, 64008), (5, 8), (6, 64004), (7, 64008),"
                        + " (8, 64001), (9, 64002)",
                "INSERT INTO WebDomains (WEB_DOMAIN_ID, WEB_DOMAIN_NAME, CUSTOMER_ID) VALUES (1, 'com', 1), (2, 'example.com', 1),"
                        + " (3, 'www.example.com', 1), (6, 'mail.example.com', 1), (8, 'org', 1), (9, 'example.org', 1)",
                "INSERT INTO WebDomainGroupMapping (GROUP_ID, WEB_DOMAIN_ID) VALUES (1, 2), (2, 3), (2, 6), (8, 9)",
                "INSERT INTO WebDomainDetails (WEB_DOMAIN_DETAILS_ID, WEB_DOMAIN_ID, PROTOCOL) VALUES (4, 3, 2), (7, 6, 2)",
                "INSERT INTO ResourceToWebDomains (MANAGED_RESOURCE_ID, WEB_DOMAIN_ID, UPDATED_TIME) VALUES (100, 4, " + old + "),"
                        + " (100, 7, " + recent + ")",
                "INSERT INTO FileInfo (FILE_ID) VALUES (70), (71), (72)",
                "INSERT INTO DownloadsInfo (DOWNLOADS_INFO_ID, FILE_ID, START_TIME, END_TIME, DOWNLOAD_URL_ID) VALUES"
                        + " (1, 70, " + old + ", " + old + ", 4), (2, 72, " + recent + ", " + recent + ", 7)",
                // The stored daily schedule comes due.
                "UPDATE Scheduled_Task SET NEXT_EXEC_TIME = 0 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule"
                        + " WHERE SCHEDULE_NAME = 'BSPDownloadHistoryCleanTask')");

        // Runs every task whose NEXT_EXEC_TIME has passed; 0 makes the cleanup one of them.
        Scheduler.getInstance().runDueTasks();

        // Only the recent visit to URL 7 remains, and with it only download 2 and its file 72.
        // File 70 went with old download 1, and file 71 was referenced by no download.
        assertEquals("7", query("SELECT WEB_DOMAIN_ID FROM ResourceToWebDomains"));
        assertEquals("2", query("SELECT DOWNLOADS_INFO_ID FROM DownloadsInfo"));
        assertEquals("72", query("SELECT FILE_ID FROM FileInfo"));
        // URL 4 and host 3 go with their old visit. Empty tld 8 and domain 9 go too. Domain 2
        // stays because host 6 is still under it, and tld 1 stays because domain 2 is under it.
        // User-added site 5 is kept.
        assertEquals("1 2 5 6 7", query("SELECT SITE_ID FROM Sites ORDER BY SITE_ID"));
        assertEquals("1 2 6", query("SELECT WEB_DOMAIN_ID FROM WebDomains ORDER BY WEB_DOMAIN_ID"));
    }
}
