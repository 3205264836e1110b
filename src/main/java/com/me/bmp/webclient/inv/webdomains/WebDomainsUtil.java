/*
 * Stores web-domain entries and their groups for the inventory, and reads them back as JSON. A URL
 * is split into protocol, tld, registrable domain, subdomain, path and query, and each level
 * becomes a WebDomains or WebDomainDetails row whose id comes from a Sites row created through
 * BMPInvDataPopulator. WebDomainGroupMapping holds both group membership and the tld-to-domain and
 * domain-to-subdomain links written by addWebDomain, and updateSiteType walks those links to find
 * related sites. Stored site types are per-level powers of two, plus 64000 for entries not flagged
 * user_added; reads strip that offset and user actions subtract it. After membership changes,
 * addWebDomainsToGroup rewrites a per-group JSON file and sites.json under the customer's sites
 * directory and then notifies GroupListenerHandler.
 */
package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.bmp.domain.engine.PublicSuffixList;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.sites.GroupListenerHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.paging.PagingUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDomainsUtil {

    private static Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * Level codes are distinct powers of two (1, 2, 4, 8), so getSiteTypeCriteria can accept their
     * sums; for example 12 = 4 + 8 selects subdomains and fully defined URLs. A stored SITE_TYPE
     * may also carry an extra 64000, as addWebDomain shows.
     */
    public static int tldTYPE = 1;
    public static int domainTYPE = 2;
    public static int subdomainTYPE = 4;
    public static int fullyDEFINEDURLTYPE = 8;
    public static final int WEBDOMAIN_FOLDER_TYPE = 128;
    /**
     * The four level codes in ascending order, from tld to fully defined URL.
     */
    public static final int[] WEBDOMAINS_TYPE = new int[]{tldTYPE, domainTYPE, subdomainTYPE, fullyDEFINEDURLTYPE};
    /**
     * Computed once when the class loads, with the customer id current at that moment; getSiteDir
     * builds the same path again on every call, so it follows later customer changes.
     */
    public static String dir = BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator + "sites";

    /**
     * Request-body keys for the group name and description; updateWebDomainGroup checks both
     * against a 250-character limit.
     */
    private static final String WEBDOMAIN_GROUP_NAME = "WEBDOMAIN_GROUP_NAME";
    private static final String DESCRIPTION = "DESCRIPTION";

    /**
     * Per-call directory that holds each group's <groupId>.json and the shared sites.json written
     * by addOrUpdateSitesXML and addOrUpdateSitesMetaData.
     */
    public String getSiteDir() {
        return BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator + "sites";
    }

    /**
     * Unwraps an API message into the flat JSON that updateWebDomainGroup expects, adding the
     * acting user and the target group id taken from the message header.
     */
    public Long addOrUpdateWebDomainGroup(JSONObject message) throws Exception {
        Long userId = null;
        try {
            if (message.has("userId")) {
                userId = message.getLong("userId");
            } else {
                // With no userId in the message, the acting user is resolved from the current
                // login; a failure here is logged and rethrown, so nothing is written.
                userId = DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "UserId not available in WebDomainsUtil", e);
            throw e;
        }
        JSONObject groupDetails = message.getJSONObject("msg_body");
        groupDetails.put("userId", userId);
        // A missing webdomain-group_id becomes -1, which updateWebDomainGroup treats as a request
        // to create a new group.
        groupDetails.put("group_id", message.getJSONObject("msg_header").getJSONObject("resource_identifier").optLong("webdomain-group_id", -1));
        return updateWebDomainGroup(groupDetails);
    }

    /**
     * Creates a group when group_id is -1 and otherwise rewrites the existing row, returning the
     * group id in both cases. A new group first gets a Sites row of type 64, and that site id
     * becomes GROUP_ID, so groups and domains share one id space.
     */
    public Long updateWebDomainGroup(JSONObject groupDetails) throws Exception {
        Row webGroup = new Row("WebDomainGroup");
        
        // The value is turned into text with + "" so that non-string values are measured too; a
        // key that is absent skips the check, and a 251-character name fails with BSP_COM0001
        // before any database access.
        if((groupDetails.has(WEBDOMAIN_GROUP_NAME)) &&  (groupDetails.opt(WEBDOMAIN_GROUP_NAME)+"").length()>250){
            throw new APIHTTPException("BSP_COM0001", new Object[]{250});
        }
        if((groupDetails.has(DESCRIPTION)) &&  (groupDetails.opt(DESCRIPTION)+"").length()>250){
            throw new APIHTTPException("BSP_COM0002", new Object[]{250});
        }

        // A customer_id of -1 or an absent one falls back to the current customer; only the create
        // branch stores it.
        Long customerId = groupDetails.optLong("customer_id", -1);
        if (customerId == -1) {
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        }
        Long groupId = groupDetails.optLong("group_id", -1);
        // The query is built for both branches but runs only in the update branch below.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("WebDomainGroup", "*"));

        // Update path: GROUP_NAME is required here because getString throws when it is absent,
        // DESCRIPTION is overwritten even when absent, and CREATED_BY, CREATED_TIME and
        // CUSTOMER_ID keep their stored values.
        if (groupId != -1) {
            DataObject groupDo = BSPUtil.getPersistence().get(sq);
            webGroup = groupDo.getFirstRow("WebDomainGroup");
            webGroup.set("GROUP_NAME", groupDetails.getString(WEBDOMAIN_GROUP_NAME));
            webGroup.set("DESCRIPTION",groupDetails.opt(DESCRIPTION));
            webGroup.set("GROUP_ID", groupId);
            webGroup.set("LAST_MODIFIED_BY", groupDetails.getLong("userId"));
            webGroup.set("MODIFIED_TIME", System.currentTimeMillis());
            groupDo.updateRow(webGroup);
            BSPUtil.getPersistence().update(groupDo);

        } else {
            // Create path: the name is checked for uniqueness only here, so a rename in the update
            // branch is not checked.
            DataObject groupDo = BSPUtil.getPersistence().constructDataObject();
            // Type 64 marks the site as a group; deleteWebdomain refuses to delete Sites rows of
            // this type.
            groupDetails.put("site_type", 64);
            if (!isGroupNameAvailable(groupDetails.getString(WEBDOMAIN_GROUP_NAME))) {
                throw new APIHTTPException("COM0010", new Object[]{groupDetails.getString(WEBDOMAIN_GROUP_NAME)});
            }
            // Registers the Sites row first, then reads the site_id that addNewSites leaves in the
            // same groupDetails object and uses it as the primary key of the new group row.
            new BMPInvDataPopulator().addNewSites(groupDetails);
            webGroup.set("GROUP_ID", groupDetails.get("site_id"));
            webGroup.set("GROUP_NAME", groupDetails.getString(WEBDOMAIN_GROUP_NAME));
            webGroup.set("DESCRIPTION",groupDetails.opt(DESCRIPTION));
            webGroup.set("CREATED_BY", groupDetails.getLong("userId"));
            webGroup.set("LAST_MODIFIED_BY", groupDetails.getLong("userId"));
            webGroup.set("CREATED_TIME", System.currentTimeMillis());
            webGroup.set("MODIFIED_TIME", System.currentTimeMillis());
            webGroup.set("CUSTOMER_ID", customerId);
            groupDo.addRow(webGroup);
            BSPUtil.getPersistence().add(groupDo);
        }
        // In both branches the id returned is the value held in the row that was just written.
        return (Long) webGroup.get("GROUP_ID");
    }

    /**
     * Returns the id and name of the group taken from the first matching row, thanks to the break.
     * The object is empty when no row matches, and holds only an "error" message when the query
     * fails.
     */
    public JSONObject getGroupDetails(Long groupId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        sq.addSelectColumn(new Column("WebDomainGroup", "*"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        JSONObject webdomaingroupdetails = new JSONObject();
        DataSet ds = null;
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                webdomaingroupdetails.put("webdomain_group_id", ds.getValue("GROUP_ID"));
                webdomaingroupdetails.put("webdomain_group_name", ds.getValue("GROUP_NAME"));
                break;
            }
        } catch (Exception e) {
            webdomaingroupdetails.put("error", e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }

        return webdomaingroupdetails;
    }

    /**
     * Replaces a group's whole membership: the old mapping rows are deleted and the new ones are
     * added inside one transaction, so a failure while adding rolls back the delete as well. It
     * returns the group id, or -1 on any failure.
     */
    public Long addorupdateWebDomainsToGroup(JSONObject json) throws JSONException {
        Long groupId = json.getLong("webdomain-group_id");
        Long result = -1L;
        // The old mappings go only together with the adding of the new ones.
        TransactionManager txMgr = DataAccess.getTransactionManager();
        try {
            txMgr.begin();
            DeleteQuery dq = new DeleteQueryImpl("WebDomainGroupMapping");
            dq.setCriteria(new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));

            // Without WEBDOMAIN_IDS nothing is deleted or added; the empty transaction is still
            // committed and -1 is returned.
            if (json.has("WEBDOMAIN_IDS")) {
                BSPUtil.getPersistence().delete(dq);
                result = addWebDomainsToGroup(json);
            }
            txMgr.commit();
        } catch (Exception e) {
            Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, e);
            result = -1L;
            try {
                txMgr.rollback();
            } catch (Exception ex) {
                Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Adds one mapping row per id in WEBDOMAIN_IDS without removing existing ones. It first takes
     * the +64000 offset off those sites and their relatives, then rewrites the group's JSON file
     * and sites.json and notifies group listeners. It returns the group id and rethrows any
     * failure after logging it.
     */
    public Long addWebDomainsToGroup(JSONObject json) throws Exception {
        Long groupId = json.getLong("webdomain-group_id");
        Long result = -1L;
        try {
            DataObject dO = BSPUtil.getPersistence().constructDataObject();
            if (json.has("WEBDOMAIN_IDS")) {
                JSONArray webids = json.getJSONArray("WEBDOMAIN_IDS");
                HashSet siteList = new HashSet();
                // The ids are copied into a local set because updateSiteType adds related ids into
                // the set it is given; webids itself stays unchanged for the loop below.
                siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(webids));
                new WebDomainsUtil().updateSiteType(siteList);
                for (int i = 0; i < webids.length(); i++) {
                    Row groupMap = new Row("WebDomainGroupMapping");
                    groupMap.set("GROUP_ID", groupId);
                    // Parsing through a string accepts numeric JSON values and numeric strings
                    // alike; a non-numeric entry throws NumberFormatException, which the caller's
                    // rollback handles.
                    groupMap.set("WEB_DOMAIN_ID", Long.parseLong("" + webids.get(i)));
                    dO.addRow(groupMap);
                }
                BSPUtil.getPersistence().add(dO);

            }
            // The file rewrite and the listener call run even when WEBDOMAIN_IDS is absent, so
            // calling this only refreshes the group's outputs.
            result = groupId;
            JSONObject request = new JSONObject();//NO I18N
            request.put("group_id", groupId);//NO I18N
            addOrUpdateSitesXML(request);
            addOrUpdateSitesMetaData();
            GroupListenerHandler.getInstance().invokeGroupUpdate(request);
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
            throw ex;
        }
        return result;
    }

    /**
     * Writes <groupId>.json in the sites directory as {"webdomains":[{web_domain_id,
     * web_domain_name}, ...]}, where each name is the "url" value from getWebDomain. A group with
     * no mappings produces an empty array.
     */
    public void addOrUpdateSitesXML(JSONObject jsonObject) throws Exception {
        Long groupId = jsonObject.getLong("group_id");
        SelectQuery domainsInGroup = new SelectQueryImpl(Table.getTable("WebDomainGroup"));

        domainsInGroup.addJoin(
                new Join(
                        "WebDomainGroup",
                        "WebDomainGroupMapping",
                        new String[]{"GROUP_ID"},
                        new String[]{"GROUP_ID"},
                        Join.INNER_JOIN));

        domainsInGroup.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));

        domainsInGroup.addSelectColumn(new Column("WebDomainGroupMapping", "*"));

        DataObject domainsDO = DataAccess.get(domainsInGroup);

        JSONArray webdomains = new JSONArray();
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        if (domainsDO != null && !domainsDO.isEmpty()) {
            Iterator itr = domainsDO.getRows("WebDomainGroupMapping");
            while (itr.hasNext()) {
                Row webdomainRow = (Row) itr.next();

                JSONObject temp = new JSONObject();
                temp.put("web_domain_id", webdomainRow.get("WEB_DOMAIN_ID"));//NO I18N
                // getWebDomain opens its own connection for each row. getString throws
                // JSONException when getWebDomain set no "url", as happens for tld entries or on a
                // query error, and that aborts the whole write.
                temp.put("web_domain_name", webDomainsUtil.getWebDomain((Long) webdomainRow.get("WEB_DOMAIN_ID")).getString("url"));//NO I18N
                webdomains.put(temp);
            }
        }
        JSONObject domainsJSON = new JSONObject();
        domainsJSON.put("webdomains", webdomains);

        // The file name is only the numeric group id, so deleteGroup can rebuild the same path
        // from the id.
        String fileName = groupId + ".json";//NO I18N

        File dirFile = new File(getSiteDir());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String siteXmlFilename = getSiteDir() + File.separator + fileName;

        File file = new File(siteXmlFilename);
        if (!file.exists()) {
            file.createNewFile();
        }
        // Missing directories and the file are created beforehand; writeFile then replaces the
        // content with the JSON text in the platform default charset.
        ApiFactoryProvider.getFileAccessAPI().writeFile(siteXmlFilename, domainsJSON.toString().getBytes());
    }

    /**
     * Rewrites sites.json with the GROUP_ID and MODIFIED_TIME of every WebDomainGroup row, with no
     * customer filter, so it must be refreshed after any group is added, changed or deleted.
     */
    public void addOrUpdateSitesMetaData() throws Exception {
        SelectQuery domainGroup = new SelectQueryImpl(Table.getTable("WebDomainGroup"));

        domainGroup.addSelectColumn(new Column("WebDomainGroup", "GROUP_ID"));
        domainGroup.addSelectColumn(new Column("WebDomainGroup", "MODIFIED_TIME"));

        DataObject domainsDO = DataAccess.get(domainGroup);
        String fileName = "sites.json";//NO I18N

        File dirFile = new File(getSiteDir());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String siteXmlFilename = getSiteDir() + File.separator + fileName;

        File file = new File(siteXmlFilename);
        if (!file.exists()) {
            file.createNewFile();
        }
        Do2JsonConverter.transform(domainsDO, siteXmlFilename);
    }

    public static String getProtocol(String webdomain) {
        String regex = "(.*)://(.*)";//NO I18N
        String protocol = "no_protocol";//NO I18N
        if (Pattern.matches(regex, webdomain)) {
            protocol = webdomain.split("://")[0];//NO I18N
        }
        return protocol;
    }

    /**
     * Maps a protocol name to its stored code: http 1, https 2, ftp 4, smtp 8 and no_protocol 3.
     * Any other name, such as "gopher" or "HTTP" in a different case, gives -1.
     */
    public static int getProtocolCode(String protocol) {
        int protocolCode = -1;
        switch (protocol) {
            case "http"://NO I18N
                protocolCode = 1;
                break;
            case "https"://NO I18N
                protocolCode = 2;
                break;
            case "ftp"://NO I18N
                protocolCode = 4;
                break;
            case "smtp"://NO I18N
                protocolCode = 8;
                break;
            case "no_protocol"://NO I18N
                protocolCode = 3;
                break;
        }
        return protocolCode;
    }

    public static JSONObject getWebDomainDetailsFromUrl(String webdomain) throws JSONException {
        String hasProtocol = "(.*)://(.*)";//NO I18N
        String hasQueryString = "(.*)(\\?)(.*)";//NO I18N
        String hasQueryPath = "(.*)(\\/)(.*)";//NO I18N

        String domain = webdomain;
        JSONObject response = new JSONObject();

        if (Pattern.matches(hasProtocol, webdomain)) {
            // Only the piece between the first and second "://" is kept, so input with a second
            // "://" loses everything after it.
            domain = webdomain.split("://")[1];//NO I18N
        }

        // The query is cut off before the path is split, so any slashes inside the query string
        // stay in query_string and are not taken as path segments.
        if (Pattern.matches(hasQueryString, domain)) {
            String query[] = domain.split("\\?");
            domain = query[0];
            if (query.length > 1) {
                response.put("query_string", query[1]);//NO I18N
            }
        }

        // The host is everything before the first slash. "host/" splits into one element because
        // Java drops trailing empty strings, so no url_path is stored for a bare trailing slash.
        if (Pattern.matches(hasQueryPath, domain)) {
            String path[] = domain.split("/");
            domain = path[0];
            StringBuilder urlPathBuilder = new StringBuilder();
            if (path.length > 1) {
                for (int i = 1; i < path.length; i++) {
                    urlPathBuilder.append(path[i] + "/"); //NO I18N
                }
                // Removes the "/" appended after the last segment, so "a/b" is stored instead of
                // "a/b/".
                urlPathBuilder.deleteCharAt(urlPathBuilder.length() - 1);
                response.put("url_path", urlPathBuilder.toString());//NO I18N
            }
        }
        response.put("domain_details", getDomains(domain));//NO I18N
        // The protocol is read from the original string, because domain no longer contains the
        // scheme at this point.
        response.put("protocol_code", getProtocolCode(getProtocol(webdomain)));//NO I18N
        return response;
    }

    /**
     * Splits a host, with an optional port, into ip_address, port, domain, tld and sub_domain
     * keys. Hosts without a dot or with an unknown public suffix come back with only sub_domain
     * set to the input.
     */
    public static JSONObject getDomains(String webdomain) throws JSONException {
        String subdomain = webdomain;
        JSONObject response = new JSONObject();
        String IPADDRESS_PATTERN
                = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])"
                + "(:[\\d]{1,5})?$";//NO I18N
        
        if (Pattern.matches(IPADDRESS_PATTERN, webdomain)) {
            response.put("ip_address",true);//NO I18N
            if (Pattern.matches("(.*):(.*)", webdomain)) {//NO I18N
                String[] split = webdomain.split(":");//NO I18N
                response.put("port", split[1]);//NO I18N
                subdomain = split[0];
            }
        } else {
            // Only dotted names are looked up in the public suffix list; a single label such as
            // "localhost" falls through with sub_domain equal to the input.
            if (Pattern.matches("(.*)(\\.)(.*)", webdomain)) {//NO I18N
                String tld = PublicSuffixList.getInstance().getPublicSuffix(webdomain);
                String domain = PublicSuffixList.getInstance().getRegistrableDomain(webdomain);
                // Both lookups have to succeed before any domain key is set; otherwise only
                // sub_domain, the raw input, is returned.
                if (tld != null && domain != null) {

                    if (Pattern.matches("(.*):(.*)", webdomain)) {//NO I18N
                        String[] split = webdomain.split(":");//NO I18N
                        response.put("port", split[1]);//NO I18N
                        subdomain = split[0];
                    }
                    if (domain.equalsIgnoreCase(webdomain)) {
                        subdomain = "www." + webdomain;//NO I18N
                    }
                    // A wildcard host such as "*.example.com" keeps only domain and tld. Putting
                    // null removes sub_domain from the JSON, so addWebDomain creates no subdomain
                    // or URL rows and returns the domain row's id.
                    if(Pattern.matches("(\\*)(\\.)(.*)", webdomain)){//NO I18N
                        subdomain = null;
                    }
                    response.put("domain", domain);//NO I18N
                    response.put("tld", tld);//NO I18N
                }
            }
        }

        response.put("sub_domain", subdomain);//NO I18N
        return response;
    }

    /**
     * Takes the 64000 offset off the listed sites whose SITE_TYPE is above 64000, in one SQL
     * update; this is the last step of updateSiteType without its search for related sites.
     */
    public void updateAsUserAddedSites(Long[] siteIds) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("Sites");
        Operation operation = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Sites", "SITE_TYPE"),
                new Integer(64000));
        operation.setType(Types.INTEGER);
        updateQuery.setUpdateColumn("SITE_TYPE", operation);
        updateQuery.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_ID"),
                siteIds, QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"),
                64000, QueryConstants.GREATER_THAN)));
        DataAccess.update(updateQuery);
    }

    /**
     * Stores a URL as a chain of rows: tld, domain and subdomain in WebDomains, and the full URL
     * in WebDomainDetails. Existing rows for the customer are reused and missing ones are created,
     * each with a new Sites id. The tld-to-domain and domain-to-subdomain mapping rows are added
     * and everything is saved in one update. It returns the WebDomainDetails id when a subdomain
     * exists, else the domain id, or -1 when nothing was stored.
     */
    public Long addWebDomain(JSONObject jsonObject) throws JSONException {
        try {

            String webdomain = jsonObject.getString("webdomain");
            // Only text that contains a <...> pair is HTML-encoded before parsing, so the encoded
            // form is what gets split and stored.
            if (Pattern.matches("(.*)<(.*)>(.*)", webdomain)) {//NO I18N
                webdomain = IAMEncoder.encodeHTML(webdomain);
            }
            Long webdomainId = -1L;
            // Entries not flagged user_added get 64000 added to their site type, so a new tld
            // stored this way has type 64001; user-added entries keep the bare level code.
            int lan = (jsonObject.optBoolean("user_added", false)) ? 0 : 64000;//NO I18N
            Long customerId = jsonObject.optLong("customer_id", -1L);
            if (customerId == -1) {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
                jsonObject.put("customer_id", customerId);//NO I18N
            }
            JSONObject webdomainDetails = getWebDomainDetailsFromUrl(webdomain);
            JSONObject webdomainsJSON = webdomainDetails.getJSONObject("domain_details");//NO I18N
            webdomainsJSON.put("customer_id", customerId);//NO I18N
            webdomainDetails.put("customer_id", customerId);
            // Builds name-plus-customer criteria for each level found, and a WebDomainDetails
            // criterion when the subdomain row already exists; these criteria are used both to
            // query the database and to find rows again in webDomainDo.
            JSONObject criteriaJSON = getCriteriaFromWebdomainDetails(webdomainDetails);
            SelectQuery tldQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            tldQuery.addSelectColumn(new Column(null, "*"));
            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            domainQuery.addSelectColumn(new Column(null, "*"));
            SelectQuery subDomainQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            subDomainQuery.addSelectColumn(new Column(null, "*"));
            SelectQuery webdomainDetailsQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            webdomainDetailsQuery.addJoin(
                    new Join("WebDomains", "WebDomainDetails",
                            new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"},
                            Join.INNER_JOIN)
            );
            webdomainDetailsQuery.addSelectColumn(new Column(null, "*"));

            // webDomainDo collects the fetched rows and the new rows of every level, so the single
            // update further down saves all new rows and mappings together.
            DataObject webDomainDo = DataAccess.constructDataObject();
            HashSet siteList = new HashSet();
            // newSiteList gets only the ids created during this call, so the offset removal at the
            // end skips sites that were just created with the right type.
            HashSet newSiteList = new HashSet();

            if (webdomainsJSON.has("tld")) {
                tldQuery.setCriteria((Criteria) criteriaJSON.get("tld_criteria"));
                // The first lookup replaces the empty object; each later lookup is merged in, so
                // getRow can find rows whether they were fetched or added in this call.
                webDomainDo = DataAccess.get(tldQuery);
                Row tldDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("tld_criteria"));
                if (tldDomain == null && webdomainsJSON.has("tld")) {
                    tldDomain = new Row("WebDomains");
                    tldDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("tld"));
                    tldDomain.set("CUSTOMER_ID", customerId);
                    JSONObject json = new JSONObject();
                    json.put("site_type", tldTYPE + lan);//NO I18N
                    new BMPInvDataPopulator().addNewSites(json);
                    tldDomain.set("WEB_DOMAIN_ID", json.get("site_id"));
                    webDomainDo.addRow(tldDomain);
                    newSiteList.add(tldDomain.get("WEB_DOMAIN_ID"));
                }
                siteList.add(tldDomain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("tld_row", tldDomain);
            }
            // Same find-or-create step for the registrable domain, stored with type 2 plus the
            // offset.
            if (webdomainsJSON.has("domain")) {
                domainQuery.setCriteria((Criteria) criteriaJSON.get("domain_criteria"));
                webDomainDo.merge(DataAccess.get(domainQuery));
                Row domain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("domain_criteria"));
                if (domain == null && webdomainsJSON.has("domain")) {
                    if (domain == null) {
                        domain = new Row("WebDomains");
                        domain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("domain"));
                        domain.set("CUSTOMER_ID", customerId);
                        JSONObject json = new JSONObject();
                        json.put("site_type", domainTYPE + lan);//NO I18N
                        new BMPInvDataPopulator().addNewSites(json);
                        domain.set("WEB_DOMAIN_ID", json.get("site_id"));
                        webDomainDo.addRow(domain);
                        newSiteList.add(domain.get("WEB_DOMAIN_ID"));
                    }
                }
                siteList.add(domain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("domain_row", domain);
            }
            // Same find-or-create step for the host, stored with type 4 plus the offset; for an IP
            // address this is the first row created, because no tld or domain keys exist.
            if (webdomainsJSON.has("sub_domain")) {
                subDomainQuery.setCriteria((Criteria) criteriaJSON.get("sub_domain_criteria"));
                webDomainDo.merge(DataAccess.get(subDomainQuery));
                Row subDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("sub_domain_criteria"));
                if (subDomain == null) {
                    subDomain = new Row("WebDomains");
                    subDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("sub_domain"));
                    subDomain.set("CUSTOMER_ID", customerId);
                    JSONObject json = new JSONObject();
                    json.put("site_type", subdomainTYPE + lan);//NO I18N
                    new BMPInvDataPopulator().addNewSites(json);
                    subDomain.set("WEB_DOMAIN_ID", json.get("site_id"));
                    webDomainDo.addRow(subDomain);
                    newSiteList.add(subDomain.get("WEB_DOMAIN_ID"));
                }

                siteList.add(subDomain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("subdomain_row", subDomain);
            }
            // Every stored host gets a WebDomainDetails row, keyed by its own Sites id and
            // pointing at the host row through WEB_DOMAIN_ID.
            if (webdomainsJSON.has("sub_domain")) {
                Row fullDomain = null;
                // This criterion exists only when the subdomain row was already in the database
                // while the criteria were built; for a host new to this call the lookup is skipped
                // and a details row is always created.
                if (criteriaJSON.has("full_domain_criteria")) {
                    webdomainDetailsQuery.setCriteria((Criteria) criteriaJSON.get("full_domain_criteria"));
                    webDomainDo.merge(DataAccess.get(webdomainDetailsQuery));
                    fullDomain = webDomainDo.getRow("WebDomainDetails", (Criteria) criteriaJSON.get("full_domain_criteria"));
                }
                if (fullDomain == null) {
                    fullDomain = new Row("WebDomainDetails");
                    fullDomain.set("PROTOCOL", webdomainDetails.getInt("protocol_code"));

                    if (webdomainDetails.has("query_string")) {
                        fullDomain.set("URL_PARAMS", webdomainDetails.getString("query_string"));
                    }

                    if (webdomainDetails.has("url_path")) {
                        fullDomain.set("URL_PATH", webdomainDetails.getString("url_path"));
                    }

                    Row subDomain = (Row) webdomainDetails.get("subdomain_row");
                    siteList.add(subDomain.get("WEB_DOMAIN_ID"));
                    fullDomain.set("WEB_DOMAIN_ID", subDomain.get("WEB_DOMAIN_ID"));
                    int protocolCode = webdomainDetails.getInt("protocol_code");
                    // A missing port defaults to 80 for http and 443 for https; ports for other
                    // protocols are not stored, although getCriteriaFromWebdomainDetails compares
                    // them against OTHER_PORT.
                    if (protocolCode == 1) {
                        fullDomain.set("HTTP_PORT", webdomainsJSON.optInt("port", 80));
                    } else if (protocolCode == 2) {
                        fullDomain.set("HTTPS_PORT", webdomainsJSON.optInt("port", 443));
                    }
                    JSONObject json = new JSONObject();
                    // The details row gets its own Sites id with type 8 plus the offset, separate
                    // from the host's id stored in WEB_DOMAIN_ID.
                    json.put("site_type", fullyDEFINEDURLTYPE + lan);//NO I18N
                    new BMPInvDataPopulator().addNewSites(json);
                    fullDomain.set("WEB_DOMAIN_DETAILS_ID", json.get("site_id"));
                    webDomainDo.addRow(fullDomain);
                    newSiteList.add(fullDomain.get("WEB_DOMAIN_DETAILS_ID"));
                }

                webdomainDetails.put("fulldomain_row", fullDomain);

            }
            Object tldDomain = webdomainDetails.opt("tld_row");

            Object domain = webdomainDetails.opt("domain_row");

            Object subDomain = webdomainDetails.opt("subdomain_row");

            // Matches the existing domain-to-subdomain and tld-to-domain link rows, combined with
            // OR when both exist; it is built only when a domain row exists.
            Criteria mappingCriteria = null;
            if (domain != null) {
                if (subDomain != null) {
                    mappingCriteria = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                                    ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"),
                                    ((Row) subDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL));
                }
                if (tldDomain != null) {
                    Criteria tldCrit = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                                    ((Row) tldDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"),
                                    ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL));
                    if (mappingCriteria == null) {
                        mappingCriteria = tldCrit;
                    } else {
                        mappingCriteria = mappingCriteria.or(tldCrit);
                    }
                }
            }
            SelectQuery groupMappingQuery = new SelectQueryImpl(new Table("WebDomainGroupMapping"));
            groupMappingQuery.addSelectColumn(new Column(null, "*"));
            groupMappingQuery.setCriteria(mappingCriteria);
            webDomainDo.merge(DataAccess.get(groupMappingQuery));
            // Adds the tld-to-domain link when it is not already present; in these links the
            // parent's id is stored in GROUP_ID.
            if (webdomainsJSON.has("domain")) {
                Row tldMappingRow = webDomainDo.getRow("WebDomainGroupMapping",
                        new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                                        ((Row) tldDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                                .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"),
                                        ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                                ));
                if (tldMappingRow == null) {
                    tldMappingRow = new Row("WebDomainGroupMapping");
                    tldMappingRow.set("GROUP_ID", ((Row) tldDomain).get("WEB_DOMAIN_ID"));
                    tldMappingRow.set("WEB_DOMAIN_ID", ((Row) domain).get("WEB_DOMAIN_ID"));
                    webDomainDo.addRow(tldMappingRow);
                }
            }
            // Adds the domain-to-subdomain link when it is missing, so updateSiteType can later
            // climb from a subdomain to its domain and its tld.
            if (webdomainDetails.has("domain_row") && subDomain != null) {
                Row subdomainMappingRow = webDomainDo.getRow("WebDomainGroupMapping",
                        new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                                        ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                                .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"),
                                        ((Row) subDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                                ));
                if (subdomainMappingRow == null) {
                    subdomainMappingRow = new Row("WebDomainGroupMapping");
                    subdomainMappingRow.set("GROUP_ID", ((Row) domain).get("WEB_DOMAIN_ID"));
                    subdomainMappingRow.set("WEB_DOMAIN_ID", ((Row) subDomain).get("WEB_DOMAIN_ID"));
                    webDomainDo.addRow(subdomainMappingRow);
                }
            }
            // One update saves every new row and link collected above; rows fetched unchanged are
            // left as they are.
            if (webDomainDo != null && !webDomainDo.isEmpty()) {
                BSPUtil.getPersistence().update(webDomainDo);
                if (webdomainsJSON.has("sub_domain")) {

                    // With a host present the returned id is the details row's id; for a wildcard
                    // entry it is the domain row's id.
                    webdomainId = (Long) ((Row) webdomainDetails.get("fulldomain_row")).get("WEB_DOMAIN_DETAILS_ID");
                    siteList.add(webdomainId);
                } else {
                    webdomainId = (Long) ((Row) webdomainDetails.get("domain_row")).get("WEB_DOMAIN_ID");
                }
            }
            // Previously existing sites are marked as user added when this one is
            siteList.removeAll(newSiteList);
            DataObject siteDo = DataAccess.get("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN));
            if (lan == 0 && siteDo != null && !siteDo.isEmpty()) {
                Iterator itr = siteDo.getRows("Sites");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    int siteType = (Integer) row.get("SITE_TYPE");
                    // Only types above 64000 are reduced, so calling this again on a site that is
                    // already user-added leaves it unchanged.
                    if (siteType > 64000) {
                        siteType -= 64000;
                        row.set("SITE_TYPE", siteType);
                    }
                    siteDo.updateRow(row);
                }
                DataAccess.update(siteDo);
            }
            return webdomainId;
        } catch (DataAccessException ex) {
            Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new APIHTTPException("COM0014", new Object[]{});
        }
    }

    /**
     * Alias names for self-joins of WebDomainGroupMapping; updateSiteType uses subdomainTABLE to
     * reach a second level of parent links.
     */
    public static class WebDomainTableConstants {

        public static String tldTABLE = "tldTABLE";//NO I18N
        public static String domainTABLE = "domainTABLE";//NO I18N
        public static String subdomainTABLE = "subdomainTABLE";//NO I18N        
        public static String tldMAPPING = "tldMAPPING";//NO I18N
        public static String subdomainMAPPING = "subdomainMAPPING";//NO I18N
        public static String domainMAPPING = "domainMAPPING";//NO I18N
        public static String urlMAPPING = "urlMAPPING";//NO I18N
    }

    /**
     * Returns tld_criteria, domain_criteria and sub_domain_criteria on WebDomains, each limited to
     * the customer, plus full_domain_criteria on WebDomainDetails when the host is already stored.
     * A key is absent when its level, or the host row, is missing.
     */
    public JSONObject getCriteriaFromWebdomainDetails(JSONObject jsonObject) throws JSONException {
        Criteria fullDomainCriteria = null;
        Criteria subdomainCriteria = null;
        Criteria domainCriteria = null;
        Criteria tldCriteria = null;
        Criteria customerCriteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), jsonObject.getLong("customer_id"), QueryConstants.EQUAL);
        JSONObject domainDetails = jsonObject.getJSONObject("domain_details");
        if (domainDetails.has("tld")) {
            tldCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("tld"), QueryConstants.EQUAL).and(customerCriteria);
        }

        if (domainDetails.has("domain")) {
            domainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("domain"), QueryConstants.EQUAL).and(customerCriteria);
        }

        if (domainDetails.has("sub_domain")) {
            subdomainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("sub_domain"), QueryConstants.EQUAL).and(customerCriteria);
            Long webdomainId = -1L;
            try {
                // Reads the stored host's id with a separate query; any failure while reading it,
                // including a missing row, is caught below and only prevents the full criterion
                // from being built.
                webdomainId = (Long) DataAccess.get("WebDomains", subdomainCriteria).getValue("WebDomains", "WEB_DOMAIN_ID", subdomainCriteria);
                if (webdomainId != null && webdomainId != -1) {
                    fullDomainCriteria = new Criteria(new Column("WebDomainDetails", "WEB_DOMAIN_ID"), webdomainId, QueryConstants.EQUAL);
                    // A URL matches an existing details row only if its path, query, protocol and,
                    // when given, port are all equal; an absent path or query is compared against
                    // null.
                    fullDomainCriteria = fullDomainCriteria.and(new Criteria(new Column("WebDomainDetails", "URL_PATH"), jsonObject.optString("url_path", null), QueryConstants.EQUAL));
                    fullDomainCriteria = fullDomainCriteria.and(new Criteria(new Column("WebDomainDetails", "URL_PARAMS"), jsonObject.optString("query_string", null), QueryConstants.EQUAL));
                    fullDomainCriteria = fullDomainCriteria.and(new Criteria(new Column("WebDomainDetails", "PROTOCOL"), jsonObject.getInt("protocol_code"), QueryConstants.EQUAL));
                    if (domainDetails.has("port")) {
                        // Protocol 1 compares HTTP_PORT, 2 compares HTTPS_PORT, and any other code
                        // compares OTHER_PORT.
                        String portColumn = (jsonObject.getInt("protocol_code") == 1)
                                ? "HTTP_PORT" : (
                                        (jsonObject.optInt("protocol_code") == 2)
                                                ? "HTTPS_PORT" : "OTHER_PORT");//NO I18N
                        fullDomainCriteria = fullDomainCriteria.and(new Criteria(new Column("WebDomainDetails", portColumn), domainDetails.getInt("port"), QueryConstants.EQUAL));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null criterion put into the JSON removes its key, so callers must check has() before
        // casting what they get.
        JSONObject responseJSON = new JSONObject();
        if (fullDomainCriteria != null) {
            responseJSON.put("full_domain_criteria", fullDomainCriteria);
        }
        responseJSON.put("sub_domain_criteria", subdomainCriteria);
        responseJSON.put("domain_criteria", domainCriteria);
        responseJSON.put("tld_criteria", tldCriteria);
        return responseJSON;
    }

    /**
     * Lists the customer's domains, hosts and fully defined URLs as a page, filtered by an
     * optional name search and a type mask that defaults to 4, the subdomain level. It runs a
     * count query for the paging data, then a ranged and sorted query for the rows. Failures are
     * logged and returned in an "error" key.
     */
    public JSONObject getAvailableWebDomains(JSONObject jsonObject) {

        String criteria = jsonObject.optJSONObject("msg_header").optJSONObject("filters").optString("search", "");
        int type = jsonObject.optInt("type", WebDomainsUtil.subdomainTYPE);
        PagingUtil pagingUtil = APIUtil.getNewInstance().getPagingParams(jsonObject);
        JSONObject response = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        // Sites joins WebDomains for tld, domain and host sites, and WebDomainDetails for URL
        // sites; WebDomainDetails then joins WebDomains again under the alias Domains to read the
        // URL's host name.
        sq.addJoin(new Join("Sites", "WebDomains",
                new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"},
                Join.LEFT_JOIN));
        sq.addJoin(new Join("Sites", "WebDomainDetails",
                new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_DETAILS_ID"},
                Join.LEFT_JOIN));
        sq.addJoin(new Join("WebDomainDetails", "WebDomains",
                new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"},
                "WebDomainDetails", "Domains",
                Join.LEFT_JOIN));

        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Criteria cr = null;
        // The search matches part of either the site's own name or a URL's host name, so searching
        // for a host also lists its URLs.
        if (!criteria.isEmpty()) {
            cr = new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"), criteria, QueryConstants.CONTAINS).or(new Criteria(Column.getColumn("Domains", "WEB_DOMAIN_NAME"), criteria, QueryConstants.CONTAINS));
        }
        if (sq.getCriteria() != null) {
            if (cr != null) {
                cr = cr.and(sq.getCriteria());
            } else {
                cr = sq.getCriteria();
            }
        }
        if (cr != null) {
            // The type filter always applies; each requested level matches both its bare code and
            // its code plus 64000.
            cr = cr.and(getSiteTypeCriteria(type));
        } else {
            cr = getSiteTypeCriteria(type);
        }
        // A fully defined URL has no row of its own in WebDomains: its host's row (Domains) holds its name and customer.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        sq.setCriteria(cr.and(new Criteria(new Column("WebDomains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).or(new Criteria(new Column("Domains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))));

        JSONArray webDomainArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        int count = 0;
        try {
            // The same query first counts distinct SITE_ID values; paging data is added only when
            // the count is not zero, and the count column is removed before the row columns are
            // added.
            sq.addSelectColumn(Column.getColumn("Sites", "SITE_ID").distinct().count());
            count = DBUtil.getRecordCount(sq);
            if(count!=0){
               pagingJSON = pagingUtil.getPagingJSON(count);
               if (pagingJSON != null) {
                    response.put("paging", pagingJSON);//NO I18N
               } 
            }
            sq.removeSelectColumn(Column.getColumn("Sites", "SITE_ID").distinct().count());
            sq.addSelectColumn(new Column("WebDomains", "WEB_DOMAIN_NAME"));
            sq.addSelectColumn(new Column("WebDomainDetails", "*"));
            sq.addSelectColumn(new Column("Sites", "SITE_TYPE"));
            sq.addSelectColumn(new Column("Sites", "SITE_ID"));
            sq.addSelectColumn(new Column("Domains", "WEB_DOMAIN_NAME", "DOMAIN_NAME"));
            // The range and the sort are set only after counting, so the count covers every
            // matching row rather than one page.
            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            sq.addSortColumn(new SortColumn("WebDomains", "WEB_DOMAIN_NAME", true));
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject webdomaindet = new JSONObject();
                webdomaindet.put("webdomain_id", ds.getValue("SITE_ID"));//NO I18N
                int siteType = (Integer) ds.getValue("SITE_TYPE");
                // Takes off the 64000 offset with XOR when all its bits are present, e.g. 64008
                // becomes 8; group sites of type 64 keep their value and are skipped below.
                if ((siteType & 64000) == 64000) {
                    siteType = siteType ^ 64000;
                }
                // A URL entry is identified by its WebDomainDetails id rather than its Sites id,
                // and its name is rebuilt from the stored parts.
                if (siteType == fullyDEFINEDURLTYPE) {
                    webdomaindet.put("webdomain_id", ds.getValue("WEB_DOMAIN_DETAILS_ID"));//NO I18N

                    StringBuilder webdomainName = new StringBuilder();
                    int protocol_code = (Integer) ds.getValue("PROTOCOL");//NO I18N
                    int portVal = -1;
                    // Default HTTP and HTTPS ports are left out of the name
                    if (protocol_code == 1) {
                        webdomainName.append("http://");//NO I18N
                        portVal = ((Integer) ds.getValue("HTTP_PORT"));//NO I18N
                    } else if (protocol_code == 2) {
                        webdomainName.append("https://");//NO I18N
                        portVal = ((Integer) ds.getValue("HTTPS_PORT"));//NO I18N
                    }
                    webdomainName.append((String) ds.getValue("DOMAIN_NAME"));
                    if (portVal != 80 && portVal != 443 && portVal != -1) {
                        webdomainName.append(":" + portVal);
                    }
                    webdomaindet.put("url_path", ds.getValue("URL_PATH"));//NO I18N
                    webdomaindet.put("url_params", ds.getValue("URL_PARAMS"));//NO I18N

                    // A null path or null params removed the key in the put above, so no "/" or
                    // "?" is added for a missing part.
                    if (webdomaindet.has("url_path")) {
                        webdomainName.append("/" + webdomaindet.get("url_path"));
                    }
                    if (webdomaindet.has("url_params")) {
                        webdomainName.append("?" + webdomaindet.get("url_params"));
                    }

                    webdomaindet.put("url", webdomainName.toString());//NO I18N
                    webdomaindet.put("webdomain_name", webdomainName.toString());

                } else if (siteType == WebDomainsUtil.domainTYPE) {
                    webdomaindet.put("url", "*." + ds.getValue("WEB_DOMAIN_NAME"));//NO I18N
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));//NO I18N
                } else if (siteType == WebDomainsUtil.subdomainTYPE) {
                    webdomaindet.put("url", ds.getValue("WEB_DOMAIN_NAME"));//NO I18N
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));//NO I18N
                } else {
                    // Tld entries and any other type are left out of the result, even when they
                    // passed the type filter.
                    continue;
                }
                webDomainArray.put(webdomaindet);
            }
            response.put("webdomains", webDomainArray);
            
            // The return inside try still runs the finally block, so the data set and connection
            // are closed on success too.
            return response;
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
            response.put("error", ex.getMessage());
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return response;
    }

    /**
     * Turns a level mask into an IN criterion on SITE_TYPE that lists each level's code with and
     * without the 64000 offset. Only masks 1, 2, 3, 4, 6, 7, 8, 10, 12, 14 and 15 add codes; any
     * other value, such as 5 or 9, leaves the list empty.
     */
    public Criteria getSiteTypeCriteria(int type) {
        ArrayList types = new ArrayList();
        switch (type) {
            case 1:
                types.add(1);
                types.add(64001);
                break;
            case 2:
                types.add(2);
                types.add(64002);
                break;
            case 4:
                types.add(4);
                types.add(64004);
                break;
            case 8:
                types.add(8);
                types.add(64008);
                break;
            case 3:
                types.add(1);
                types.add(2);
                types.add(64001);
                types.add(64002);
                break;
            case 12:
                types.add(4);
                types.add(8);
                types.add(64004);
                types.add(64008);
                break;
            case 6:
                types.add(2);
                types.add(4);
                types.add(64002);
                types.add(64004);
                break;
            case 7:
                types.add(1);
                types.add(2);
                types.add(4);
                types.add(64001);
                types.add(64002);
                types.add(64004);
                break;
            case 10:
                types.add(2);
                types.add(8);
                types.add(64002);
                types.add(64008);
                break;
            case 14:
                types.add(2);
                types.add(4);
                types.add(8);
                types.add(64002);
                types.add(64004);
                types.add(64008);
                break;
            case 15:
                types.add(1);
                types.add(2);
                types.add(4);
                types.add(8);
                types.add(64001);
                types.add(64002);
                types.add(64004);
                types.add(64008);
        }
        return new Criteria(new Column("Sites", "SITE_TYPE"), types.toArray(), QueryConstants.IN);
    }

    /**
     * Returns the group's header fields and the domains mapped to it. Creator and modifier ids are
     * turned into user names, and each domain name is the "url" from getWebDomain. An unknown
     * group gives an empty object.
     */
    public JSONObject getAvailableWebDomainInGroups(Long groupId) throws JSONException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
        sq.addSelectColumn(new Column("WebDomainGroupMapping", "*"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;

        SelectQuery groupDetails = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        groupDetails.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        groupDetails.addSelectColumn(new Column("WebDomainGroup", "*"));
        JSONObject temp = new JSONObject();
        DataSet ds = null;
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(groupDetails, conn);
            if (ds.next()) {
                temp.put("webdomain_group_id", groupId);
                temp.put("webdomain_group_name", ds.getValue("GROUP_NAME"));
                temp.put("description", ds.getValue("DESCRIPTION"));
                temp.put("created_by", TwoFactorAction.getUserName((Long) ds.getValue("CREATED_BY")));
                temp.put("created_time", ds.getValue("CREATED_TIME"));
                temp.put("last_modified_by", TwoFactorAction.getUserName((Long) ds.getValue("LAST_MODIFIED_BY")));
                temp.put("last_modified_time", ds.getValue("MODIFIED_TIME"));
                // The first data set is closed before the second query runs on the same
                // connection.
                ds.close();
                ds = rapi.executeQuery(sq, conn);
                JSONArray webDomainArray = new JSONArray();
                while (ds.next()) {
                    JSONObject webdomaindet = new JSONObject();
                    webdomaindet.put("webdomain_id", ds.getValue("WEB_DOMAIN_ID"));
                    webdomaindet.put("webdomain_name", getWebDomain((Long) ds.getValue("WEB_DOMAIN_ID")).getString("url"));
                    webDomainArray.put(webdomaindet);
                }
                temp.put("available_webdomains", webDomainArray);
            }
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
            temp.put("error", ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        
        return temp;
    }

    /**
     * Lists the current customer's groups as a page, sorted by name, with an optional name search.
     * Groups whose names contain RouterGroup are always left out. The paging count is taken before
     * the range is set, as in getAvailableWebDomains.
     */
    public JSONObject getAvailableWebDomainGroups(JSONObject message) throws JSONException {
        JSONObject jsonObject = message.optJSONObject("msg_header").optJSONObject("filters");
        PagingUtil pagingUtil = APIUtil.getNewInstance().getPagingParams(message);
        JSONObject response = new JSONObject();
        String criteria = "";
        // The filters object is required: a message without msg_header or filters makes jsonObject
        // null and this call throws.
        if (jsonObject.has("search")) {
            criteria = (String) jsonObject.get("search");
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        Criteria cr = new Criteria(Column.getColumn("WebDomainGroup", "GROUP_NAME"), "RouterGroup", QueryConstants.NOT_CONTAINS);

        if (!criteria.isEmpty()) {
            cr = cr.and(new Criteria(Column.getColumn("WebDomainGroup", "GROUP_NAME"), criteria, QueryConstants.CONTAINS, false));
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Without a customer id the listing is not limited to one customer.
        if (customerId != null) {
            Criteria customerCri = new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            cr = cr.and(customerCri);
        }
        sq.setCriteria(cr);

        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        int count = 0;

        JSONArray groupArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        try {
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID").distinct().count());
            count = DBUtil.getRecordCount(sq);
            if(count!=0){
               pagingJSON = pagingUtil.getPagingJSON(count);
               if (pagingJSON != null) {
                    response.put("paging", pagingJSON);//NO I18N
               } 
            }
            sq.removeSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID").distinct().count());
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID"));
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_NAME"));
            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            sq.addSortColumn(new SortColumn("WebDomainGroup", "GROUP_NAME", true));
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject temp = new JSONObject();
                temp.put("webdomain_group_id", ds.getValue("GROUP_ID"));
                temp.put("webdomain_group_name", ds.getValue("GROUP_NAME"));
                groupArray.put(temp);
            }

            response.put("webdomain-groups", groupArray);
            
            return response;
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
            response.put("error", ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return response;
    }

    /**
     * Deletes the group row and rethrows database errors. It then removes the group's JSON file
     * and rewrites sites.json, where failures are only logged, so the group stays deleted even
     * when the files are out of date.
     */
    public void deleteGroup(Long groupId) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl("WebDomainGroup");
        Criteria cr = new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        dq.setCriteria(cr);
        try {
            BSPUtil.getPersistence().delete(dq);
        } catch (DataAccessException ex) {

            throw ex;
        }
        try {
            ApiFactoryProvider.getFileAccessAPI().deleteFile(getSiteDir() + File.separator + groupId + ".json");
            addOrUpdateSitesMetaData();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Deletes one Sites row by id, but never a row of type 64, so group sites cannot be removed
     * through this call.
     */
    public void deleteWebdomain(Long webId) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl("Sites");
        Criteria cr = new Criteria(Column.getColumn("Sites", "SITE_ID"), webId, QueryConstants.EQUAL).and(new Criteria(new Column("Sites", "SITE_TYPE"), 64, QueryConstants.NOT_EQUAL));
        dq.setCriteria(cr);
        try {
            BSPUtil.getPersistence().delete(dq);
        } catch (DataAccessException ex) {
            throw ex;
        }
    }

    /**
     * Describes one site by its Sites id: webdomain_name and url, plus url_path and url_params for
     * URL entries. Domains get a "*." prefix in url, hosts use their name, and tld entries get no
     * name or url. Query errors are returned in "error".
     */
    public JSONObject getWebDomain(Long webId) throws JSONException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        sq.addJoin(new Join("Sites", "WebDomains",
                new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_ID"},
                Join.LEFT_JOIN));
        sq.addJoin(new Join("Sites", "WebDomainDetails",
                new String[]{"SITE_ID"}, new String[]{"WEB_DOMAIN_DETAILS_ID"},
                Join.LEFT_JOIN));
        // The alias webdoms reads the host name of a URL entry; it is selected as web_name so it
        // does not clash with the site's own WEB_DOMAIN_NAME.
        sq.addJoin(new Join("WebDomainDetails", "WebDomains", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, "WebDomainDetails", "webdoms", Join.LEFT_JOIN));

        sq.addSelectColumn(new Column("WebDomains", "WEB_DOMAIN_NAME"));
        sq.addSelectColumn(new Column("WebDomainDetails", "*"));
        Column webName = new Column("webdoms", "WEB_DOMAIN_NAME");
        webName.setColumnAlias("web_name");
        sq.addSelectColumn(webName);
        sq.addSelectColumn(new Column("Sites", "SITE_TYPE"));
        sq.addSelectColumn(new Column("Sites", "SITE_ID"));
        sq.setCriteria(new Criteria(new Column("Sites", "SITE_ID"), webId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        JSONObject webdomaindet = new JSONObject();
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            if (ds.next()) {
                webdomaindet.put("webdomain_id", ds.getValue("SITE_ID"));
                int siteType = (Integer) ds.getValue("SITE_TYPE");
                if ((siteType & 64000) == 64000) {
                    siteType = siteType ^ 64000;
                }
                if (siteType == WebDomainsUtil.fullyDEFINEDURLTYPE) {
                    StringBuilder webdomainName = new StringBuilder();
                    int protocol_code = (Integer) ds.getValue("PROTOCOL");
                    int portVal = -1;
                    if (protocol_code == 1) {
                        webdomainName.append("http://");
                        portVal = ((Integer) ds.getValue("HTTP_PORT"));
                    } else if (protocol_code == 2) {
                        webdomainName.append("https://");
                        portVal = ((Integer) ds.getValue("HTTPS_PORT"));
                    }
                    webdomainName.append((String) ds.getValue("web_name"));
                    if (portVal != 80 && portVal != 443 && portVal != -1) {
                        webdomainName.append(":" + portVal);
                    }
                    // webdomain_name is set before the path and params are appended, so for URLs
                    // it holds only scheme, host and port, while url holds the full address.
                    webdomaindet.put("webdomain_name", webdomainName.toString());
                    webdomaindet.put("url_path", ds.getValue("URL_PATH"));
                    webdomaindet.put("url_params", ds.getValue("URL_PARAMS"));

                    if (webdomaindet.has("url_path")) {
                        webdomainName.append("/" + webdomaindet.get("url_path"));
                    }
                    if (webdomaindet.has("url_params")) {
                        webdomainName.append("?" + webdomaindet.get("url_params"));
                    }
                    webdomaindet.put("url", webdomainName.toString());
                } else if (siteType == WebDomainsUtil.domainTYPE) {
                    webdomaindet.put("url", "*." + ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                } else if (siteType == WebDomainsUtil.subdomainTYPE) {
                    webdomaindet.put("url", ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                }
            }
            ds.close();
        } catch (SQLException | QueryConstructionException | JSONException ex) {
            webdomaindet.put("error", ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return webdomaindet;
    }

    /**
     * Returns the distinct NAME values of Resource rows with RESOURCE_TYPE 5. On failure no
     * exception is thrown; the text "error in getting webdomains" is added to the array instead.
     */
    public JSONArray getManagedWebdomains() throws JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        Criteria managedDomainsCriteria = new Criteria(new Column("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
        Column column = new Column("Resource", "NAME");
        column.distinct();
        sq.setCriteria(managedDomainsCriteria);
        sq.addSelectColumn(column);
        JSONArray manageddomains = new JSONArray();

        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();

            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                manageddomains.put(ds.getValue("NAME"));
            }
            ds.close();
        } catch (Exception ex) {
            manageddomains.put("error in getting webdomains");
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }

        return manageddomains;
    }

    /**
     * Checks the name across every WebDomainGroup row, with no customer filter; it returns true
     * only when no GROUP_ID is found for that exact name.
     */
    public boolean isGroupNameAvailable(String name) throws Exception {
        if (DBUtil.getValueFromDB("WebDomainGroup", "GROUP_NAME", name, "GROUP_ID") == null) {
            return true;
        }
        return false;
    }

    /**
     * Widens the given set of site ids with the sites linked to them and takes the 64000 offset
     * off each widened site whose type is above 64000. The caller's set is changed in place.
     */
    public void updateSiteType(HashSet siteList) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainDetails"));
        sq.addSelectColumn(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"));
        sq.addSelectColumn(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
        // URL entries in the set add their host ids, so the hierarchy walk below can start from
        // the host.
        sq.setCriteria(new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"), siteList.toArray(), QueryConstants.IN));
        DataObject dO = DataAccess.get(sq);
        Iterator itr = dO.getRows("WebDomainDetails");
        List relatedSiteIds = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");
        siteList.addAll(relatedSiteIds);
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
        // The self-join matches each link row to the row whose child is this row's parent. For a
        // domain-to-host link it finds the tld-to-domain link, so the walk reaches two parent
        // levels.
        sQuery.addJoin(new Join("WebDomainGroupMapping", "WebDomainGroupMapping",
                new String[]{"GROUP_ID"}, new String[]{"WEB_DOMAIN_ID"},
                "WebDomainGroupMapping", WebDomainsUtil.WebDomainTableConstants.subdomainTABLE,
                Join.LEFT_JOIN));
        sQuery.setCriteria(new Criteria(Column.getColumn("WebDomainGroupMapping", "WEB_DOMAIN_ID"), siteList.toArray(), QueryConstants.IN)
                .or(new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), siteList.toArray(), QueryConstants.IN)));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "GROUP_TO_WEB_DOMAIN"));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "WEB_DOMAIN_ID"));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"));
        sQuery.addSelectColumn(Column.getColumn(WebDomainsUtil.WebDomainTableConstants.subdomainTABLE, "GROUP_TO_WEB_DOMAIN"));
        sQuery.addSelectColumn(Column.getColumn(WebDomainsUtil.WebDomainTableConstants.subdomainTABLE, "GROUP_ID"));
        dO = DataAccess.get(sQuery);
        // Children and parents of every id in the set are collected, then the grandparents reached
        // through the alias; for a host this covers its domain and tld.
        itr = dO.getRows("WebDomainGroupMapping");
        relatedSiteIds = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");
        siteList.addAll(relatedSiteIds);
        itr = dO.getRows("WebDomainGroupMapping");
        relatedSiteIds = DBUtil.getColumnValuesAsList(itr, "GROUP_ID");
        siteList.addAll(relatedSiteIds);
        itr = dO.getRows(WebDomainsUtil.WebDomainTableConstants.subdomainTABLE);
        relatedSiteIds = DBUtil.getColumnValuesAsList(itr, "GROUP_ID");
        siteList.addAll(relatedSiteIds);
        
        // All widened ids are updated in one statement; ids that are not above 64000, including
        // new user-added sites and groups, are left unchanged.
        UpdateQuery query = new UpdateQueryImpl("Sites");
        query.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64000, QueryConstants.GREATER_THAN)));
        Column site_type = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Sites", "SITE_TYPE"), 64000);
        site_type.setType(Types.INTEGER);
        query.setUpdateColumn("SITE_TYPE", site_type);
        DataAccess.update(query);
    }
}
