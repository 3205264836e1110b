/*
 * Seeds a separate H2 database once for the class with three computers, sites, two domains and
 * their download rows. It then checks the two lists DownloadsFacade.getDownloads picks by the
 * filters' type. Computer 3 is not managed and its rows appear in no expected result.
 */
package com.me.bmp.server.downloads;

import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.Database;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J13: the two download lists over computers 1, 2 (managed) and 3 (not managed). */
class DownloadsFacadeTest {

    @BeforeAll
    static void seed() throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:downloadstest;DB_CLOSE_DELAY=-1");
        Database.reset();
        sql("INSERT INTO Resource (RESOURCE_ID, CUSTOMER_ID) VALUES (1, 1), (2, 1), (3, 1)",
            "INSERT INTO ManagedComputer VALUES (1, 61), (2, 61), (3, 62)",
            "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID) VALUES (1), (2), (3)",
            "INSERT INTO Sites (SITE_ID, SITE_TYPE) VALUES (10, 64004), (11, 64004), (20, 64008), (21, 64008)",
            "INSERT INTO WebDomains (WEB_DOMAIN_ID, WEB_DOMAIN_NAME) VALUES (10, 'a.com'), (11, 'b.com')",
            // download URLs are WebDomainDetails ids, as WebDomainsUtil.addWebDomain gives them
            "INSERT INTO WebDomainDetails (WEB_DOMAIN_DETAILS_ID, WEB_DOMAIN_ID) VALUES (20, 10), (21, 11)",
            "INSERT INTO DownloadsInfo (MANAGED_RESOURCE_ID, FILE_NAME, END_TIME, DOWNLOAD_URL_ID, REFERRER_URL_ID) VALUES "
                    + "(1, 'f1.zip', 100, 20, 21), (1, 'f1.zip', 50, 20, 21), (1, 'f2.zip', 300, 20, 21), (2, 'f3.zip', 200, 21, 20), "
                    + "(3, 'f4.zip', 900, 21, 20), (3, 'f4.zip', 901, 21, 20), (3, 'f4.zip', 902, 21, 20), (3, 'f4.zip', 903, 21, 20)");
    }

    @AfterAll
    static void restore() {
        System.clearProperty("bmp.db.url");
    }

    /**
     * Only msg_header.filters is set; the facade gets no other header fields.
     */
    static JSONObject request(String filters) {
        return new JSONObject().put("msg_header", new JSONObject().put("filters", new JSONObject(filters)));
    }

    static void assertJson(String expected, Object actual) {
        // similar compares JSON structurally, so key order does not matter. The message supplier
        // runs only when the assertion fails.
        assertTrue(new JSONObject(expected).similar(actual), () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void mostDownloadedDomainsCountManagedDownloadsLargestFirst() throws Exception {
        // The padded, mixed-case type still selects the list. Downloads use WebDomainDetails 20,
        // domain 10 a.com, three times on computer 1, and 21, b.com, once on computer 2, giving 3
        // and 1. Computer 3's four rows on b.com are left out.
        Object result = new DownloadsFacade().getDownloads(request("{\"type\":\" Most_Downloads_Domains \"}"));
        assertJson("{\"most_downloads_domains\":[{\"count\":3,\"domain_name\":\"a.com\"},{\"count\":1,\"domain_name\":\"b.com\"}]}", result);
        // range 1 keeps only the largest entry.
        result = new DownloadsFacade().getDownloads(request("{\"type\":\"most_downloads_domains\",\"range\":1}"));
        assertEquals(1, ((JSONObject) result).getJSONArray("most_downloads_domains").length());
    }

    @Test
    void recentDownloadsListEachFileOnceByLatestEnd() throws Exception {
        // f1.zip has two rows on computer 1 and is listed once, with its later end 100. Entries
        // run newest first, and computer 3's f4.zip is absent.
        Object result = new DownloadsFacade().getDownloads(request("{\"type\":\"recent_downloads\"}"));
        assertJson("{\"recent_downloads\":[{\"end_time\":300,\"file_name\":\"f2.zip\"},{\"end_time\":200,\"file_name\":\"f3.zip\"},"
                + "{\"end_time\":100,\"file_name\":\"f1.zip\"}]}", result);
    }

    @Test
    void unknownTypeThrowsAndNoTypeGivesNull() throws Exception {
        // An unrecognised type throws, while a missing type returns null.
        assertThrows(Exception.class, () -> new DownloadsFacade().getDownloads(request("{\"type\":\"largest\"}")));
        assertNull(new DownloadsFacade().getDownloads(request("{}")));
    }
}
