/*
 * Calls the web-domain, group, site, bookmark and CSV-import code directly against one in-memory
 * H2 database shared by every test in the class. Tests run in no fixed order and rows stay between
 * them, so each test uses its own domain and group names. A group-modified listener registered
 * once in setUp records each changed group id in CHANGED_GROUPS, which the group tests check after
 * adding domains. Group changes also write JSON site files under a temporary server.home, and the
 * tests read those files back.
 */
package com.me.bmp.webclient.inv.webdomains;

import static com.me.bmp.TestSql.query;
import static com.me.bmp.TestSql.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeBookmarkPayload;
import com.me.bmp.server.sites.GroupListenerHandler;
import com.me.bmp.server.sites.SiteGroupListener;
import com.me.bmp.server.sites.SitesHandler;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J61 web domains and groups, J60 sites, J56 bookmarks, J47 the CSV task: direct calls as their callers make them. */
class WebDomainJobsTest {

    /**
     * Filled by the listener from setUp; it is static and never cleared, so it gathers ids from
     * every test that changes a group.
     */
    static final List<Long> CHANGED_GROUPS = new ArrayList<>();
    /**
     * JUnit creates one test object per method, so each test gets its own instance; the database
     * behind it is shared.
     */
    final WebDomainsUtil util = new WebDomainsUtil();

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:webdomainjobs;DB_CLOSE_DELAY=-1");
        // A fresh temporary directory, so the site files written by group changes do not land in a
        // real server home or meet files from earlier runs.
        System.setProperty("server.home", Files.createTempDirectory("wd-home").toString());
        // Registered once for the class on the singleton handler; nothing here removes it, so it
        // keeps receiving events after these tests.
        GroupListenerHandler.getInstance().addGroupModifiedListener(new SiteGroupListener() {
            @Override
            public void groupModified(JSONObject group) {
                CHANGED_GROUPS.add(group.getLong("group_id"));
            }
        });
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty("bmp.db.url");
        System.clearProperty("server.home");
    }

    /**
     * Wraps a body in the message shape the group API takes; a null groupId leaves
     * resource_identifier empty, which adds a group, while an id updates that group.
     */
    static JSONObject message(String groupId, String body) {
        JSONObject ids = groupId == null ? new JSONObject() : new JSONObject().put("webdomain-group_id", Long.valueOf(groupId));
        return new JSONObject().put("msg_header", new JSONObject().put("resource_identifier", ids)).put("msg_body", new JSONObject(body));
    }

    @Test
    void webDomainIsAddedOnceAndFound() throws Exception {
        Long url = util.addWebDomain(new JSONObject("{webdomain:'https://mail.example.com/a/b?x=1',user_added:true}"));
        // Adding the same URL again for the same customer returns the first id.
        assertEquals(url, util.addWebDomain(new JSONObject("{webdomain:'https://mail.example.com/a/b?x=1',user_added:true}")));
        assertEquals("https://mail.example.com/a/b?x=1", util.getWebDomain(url).getString("url"));
        JSONObject search = new JSONObject("{msg_header:{filters:{search:'mail'}}}");
        // Without a type, the first match is listed by its host only, with no path or query.
        assertEquals("mail.example.com", util.getAvailableWebDomains(search).getJSONArray("webdomains").getJSONObject(0).getString("url"));
        // With type 8, the first match is the full URL entry, whose id is the one added above.
        assertEquals(url, util.getAvailableWebDomains(search.put("type", 8)).getJSONArray("webdomains").getJSONObject(0).getLong("webdomain_id"));
        // another customer's same URL is its own, added once
        Long other = util.addWebDomain(new JSONObject("{webdomain:'https://mail.example.com/a/b?x=1',user_added:true,customer_id:2}"));
        // The same URL added for customer 2 gets its own id, and adding it again returns that id.
        assertNotEquals(url, other);
        assertEquals(other, util.addWebDomain(new JSONObject("{webdomain:'https://mail.example.com/a/b?x=1',user_added:true,customer_id:2}")));
    }

    @Test
    void groupNameIsUniqueAndGroupIsRenamed() throws Exception {
        // Sets user 1 for the group calls below; the finally block clears it even when an
        // assertion fails, so no later test runs as that user.
        ApiFactoryProvider.getAuthUtilAccessAPI().setUserID(1L);
        try {
            Long group = util.addOrUpdateWebDomainGroup(message(null, "{WEBDOMAIN_GROUP_NAME:'Mail',DESCRIPTION:'d'}"));
            // A second group named Mail is refused with error code COM0010.
            assertEquals("COM0010", assertThrows(APIHTTPException.class,
                    () -> util.addOrUpdateWebDomainGroup(message(null, "{WEBDOMAIN_GROUP_NAME:'Mail'}"))).getErrorCode());
            // Passing the group's id renames that group instead of adding another.
            util.addOrUpdateWebDomainGroup(message(String.valueOf(group), "{WEBDOMAIN_GROUP_NAME:'Mail servers'}"));
        } finally {
            ApiFactoryProvider.getAuthUtilAccessAPI().clearUserCredential();
        }
        // The search matches on the group name, and it finds the new name.
        JSONArray groups = util.getAvailableWebDomainGroups(new JSONObject("{msg_header:{filters:{search:'mail'}}}")).getJSONArray("webdomain-groups");
        assertEquals("Mail servers", groups.getJSONObject(0).getString("webdomain_group_name"));
    }

    @Test
    void groupDomainsAreWrittenToItsSiteFileUntilItIsDeleted() throws Exception {
        Long url = util.addWebDomain(new JSONObject("{webdomain:'https://chat.example.com/room?x=1',user_added:true}"));
        // Without a group id this adds a group, taking the user from userId in the body.
        Long group = util.updateWebDomainGroup(new JSONObject("{WEBDOMAIN_GROUP_NAME:'Chat',userId:1}"));
        // On success the call returns the group id.
        assertEquals(group, util.addWebDomainsToGroup(new JSONObject().put("webdomain-group_id", group).put("WEBDOMAIN_IDS", new JSONArray().put(url))));
        // Adding domains fires the group-modified listener for this group.
        assertTrue(CHANGED_GROUPS.contains(group));
        // Each group's domains are written to a file named after the group id, in the site
        // directory.
        File groupFile = new File(util.getSiteDir(), group + ".json");
        // similar compares the two JSON objects without regard to key order.
        assertTrue(new JSONObject("{webdomains:[{web_domain_id:" + url + ",web_domain_name:'https://chat.example.com/room?x=1'}]}")
                .similar(new JSONObject(Files.readString(groupFile.toPath()))));
        // sites.json lists the group's id as well.
        assertTrue(Files.readString(Path.of(util.getSiteDir(), "sites.json")).contains(String.valueOf(group)));
        assertEquals("https://chat.example.com/room?x=1", util.getAvailableWebDomainInGroups(group)
                .getJSONArray("available_webdomains").getJSONObject(0).getString("webdomain_name"));

        // new domains that cannot be added leave the group's domains in place
        assertEquals(-1L, util.addorupdateWebDomainsToGroup(new JSONObject().put("webdomain-group_id", group).put("WEBDOMAIN_IDS", new JSONArray().put(999999L))));
        // The call that returned -1 left the group's one domain in place.
        assertEquals(1, util.getAvailableWebDomainInGroups(group).getJSONArray("available_webdomains").length());

        // Deleting the group removes it from the search results and deletes its site file.
        util.deleteGroup(group);
        assertEquals(0, util.getAvailableWebDomainGroups(new JSONObject("{msg_header:{filters:{search:'Chat'}}}"))
                .getJSONArray("webdomain-groups").length());
        assertFalse(groupFile.exists());
    }

    @Test
    void sitesResolveAndCollect() throws Exception {
        Long url = util.addWebDomain(new JSONObject("{webdomain:'http://news.example.org/today',user_added:true}"));
        // A bare host is accepted as a domain, as well as a full URL.
        Long host = util.addWebDomain(new JSONObject("{webdomain:'shop.example.org',user_added:true}"));
        Long group = util.updateWebDomainGroup(new JSONObject("{WEBDOMAIN_GROUP_NAME:'News',userId:1}"));
        util.addWebDomainsToGroup(new JSONObject().put("webdomain-group_id", group).put("WEBDOMAIN_IDS", new JSONArray().put(url)));

        SitesHandler sites = new SitesHandler();
        JSONObject ofGroup = new JSONObject().put("site_id", group);
        // getSiteDetails writes the domains into the object passed in; for a group id it gives the
        // group's member URLs.
        sites.getSiteDetails(ofGroup);
        assertEquals("[\"http://news.example.org/today\"]", ofGroup.getJSONArray("domains").toString());
        JSONObject ofUrl = new JSONObject().put("site_id", url);
        // A domain's own id resolves to that one domain.
        sites.getSiteDetails(ofUrl);
        assertEquals("[\"http://news.example.org/today\"]", ofUrl.getJSONArray("domains").toString());
        // site_type 1 with the group id gives the group's name as value.
        JSONObject summary = sites.getSitesDetailsOfSiteId(new JSONObject().put("site_id", group).put("site_type", 1));
        assertEquals("News", summary.getString("value"));

        // Two bookmark configuration rows, one pointing at the group and one at the host.
        DataObject conf = DataAccess.constructDataObject();
        for (Long site : new Long[]{group, host}) {
            Row row = new Row("BookmarkConfigurations");
            row.set("CONFIG_DATA_ITEM_ID", 99L);
            row.set("SITE_ID", site);
            conf.addRow(row);
        }
        DataAccess.add(conf);
        JSONObject request = new JSONObject("{table_name:'BookmarkConfigurations'}");
        // The group id is replaced by its member URL while the host id stays, so the result holds
        // the URL and the host but not the group.
        JSONArray ids = sites.getAllSiteIdsFromTable(request);
        assertEquals(2, ids.length());
        assertTrue(ids.toList().containsAll(List.of(url, host)));
        // The group ids met along the way are written back into the request.
        assertEquals("[" + group + "]", request.getJSONArray("site_group_ids").toString());
        // ids in another column: the visited domains, the groups of the mapping table
        sql("INSERT INTO ResourceToWebDomains (MANAGED_RESOURCE_ID, WEB_DOMAIN_ID) VALUES (101, " + host + ")");
        // column_name picks the column to read ids from; here it gives the host that 101 visited.
        assertEquals("[" + host + "]", sites.getAllSiteIdsFromTable(new JSONObject("{table_name:'ResourceToWebDomains',column_name:'WEB_DOMAIN_ID'}")).toString());
        // The criteria limits the mapping rows to this group, whose one member is the URL.
        request = new JSONObject("{table_name:'WebDomainGroupMapping',column_name:'GROUP_ID'}").put("criteria", new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), group, 0));
        assertEquals("[" + url + "]", sites.getAllSiteIdsFromTable(request).toString());
        assertEquals("[" + group + "]", request.getJSONArray("site_group_ids").toString());
    }

    @Test
    void bookmarkPolicyStoredRebuiltAndConverted() throws Exception {
        // A folder named Work holding one link; the payload further down is built from these rows.
        JSONObject policy = new JSONObject("{config_data_item_id:7,MANAGED_BOOKMARKS:[{TYPE:128,NAME:'Work',"
                + "VALUE:[{TYPE:8,NAME:'Intranet',VALUE:'https://intra.example.com'}]}]}");
        new BookmarkHandler().addManagedBookmarksInRepo(policy);
        // The saving caller persists the rows with the policy's item and its top-level bookmarks.
        DataObject rows = (DataObject) policy.get("data_object");
        // addManagedBookmarksInRepo only builds rows in data_object; adding these two rows and
        // calling DataAccess.add stores them, as the saving caller does.
        Row item = new Row("ConfigDataItem");
        item.set("CONFIG_DATA_ITEM_ID", 7L);
        rows.addRow(item);
        Row top = new Row("BookmarkConfigurations");
        top.set("CONFIG_DATA_ITEM_ID", 7L);
        // The folder's id, taken as the first of the top-level bookmark ids.
        top.set("SITE_ID", policy.getJSONArray("bookmark_ids").getLong(0));
        rows.addRow(top);
        DataAccess.add(rows);

        // Reads back every row of the five tables into one DataObject, the form that
        // addManagedBookmarkContent takes.
        DataObject stored = DataAccess.get("ConfigDataItem", null);
        for (String table : new String[]{"BookmarkConfigurations", "Sites", "BookmarkDetails", "WebDomainGroupMapping"}) {
            stored.merge(DataAccess.get(table, null));
        }
        ChromiumEdgeBookmarkPayload payload = new ChromiumEdgeBookmarkPayload("1", "id.bookmarks", "Bookmarks");
        payload.addManagedBookmarkContent(stored);
        // Builds the payload content that getPayloadJSON returns next.
        payload.setPayloadContent();
        JSONObject content = payload.getPayloadJSON().getJSONObject("CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD");
        // The folder becomes a toplevel_name entry and its link follows it in a flat list; the
        // content is printed if the check fails.
        assertTrue(new JSONArray("[{toplevel_name:'Work'},{name:'Intranet',url:'https://intra.example.com'}]")
                .similar(new JSONArray(content.getString("EdgeManagedBookmarks"))), content.toString());
        // The bookmark bar flag comes out as the string "1".
        assertEquals("1", content.getString("EdgeBookmarkBarEnabled"));
    }

    @Test
    void csvImportStagesRowsAndTaskAppliesThem() throws Exception {
        // A 251-character group name, used for the one row that is expected to fail.
        String longName = "x".repeat(251);
        // Three rows for customer 1 by user 1: two into group Shops and one with the long name.
        CSVProcessor.processCSV("WebDomainCSVImport", new StringReader("Shops,bar.org\nShops,shop.bar.org\n" + longName + ",baz.org\n"), 1L, 1L);

        // The failed row is the only row left staged, with its error remarks, as the total of 1 on
        // the next line shows.
        assertEquals("1", query("SELECT COUNT(*) FROM WebDomainImportInfo WHERE ERROR_REMARKS IS NOT NULL"));
        assertEquals("1", query("SELECT COUNT(*) FROM WebDomainImportInfo"));
        // Both Shops domains are mapped to the group.
        assertEquals("2", query("SELECT COUNT(*) FROM WebDomainGroupMapping m JOIN WebDomainGroup g ON g.GROUP_ID = m.GROUP_ID"
                + " WHERE g.GROUP_NAME = 'Shops'"));
        CustomerParamsHandler params = CustomerParamsHandler.getInstance();
        // Progress is kept as customer parameters: all three rows are processed and one of them
        // failed.
        assertEquals("3", params.getParameterValue("WebDomainCSVImport_total", 1L));
        assertEquals("3", params.getParameterValue("WebDomainCSVImport_processed", 1L));
        assertEquals("1", params.getParameterValue("WebDomainCSVImport_failed", 1L));
        assertEquals("COMPLETED", params.getParameterValue("WebDomainCSVImport_status", 1L));
        // a second import starts afresh: the failed row staged earlier goes, the counts start at 0
        CSVProcessor.processCSV("WebDomainCSVImport", new StringReader("Shops,more.org\nShops,most.org\n"), 1L, 1L);
        // All three counts go into one string so that a failure shows them together.
        assertEquals("processed=2 total=2 failed=0", "processed=" + params.getParameterValue("WebDomainCSVImport_processed", 1L)
                + " total=" + params.getParameterValue("WebDomainCSVImport_total", 1L) + " failed=" + params.getParameterValue("WebDomainCSVImport_failed", 1L));
    }
}
