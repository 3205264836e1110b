/*
 * Imports web domain names from a CSV file into a web domain group as a scheduled task, inside one
 * transaction. When a group id is given, the group's existing mappings are deleted first, so the
 * import replaces its domains. The file is read in batches of up to 500 rows: distinct
 * first-column values are added as domains, the group is created or updated once, and each batch's
 * domain IDs are mapped to it. A running progress count and the final status or error are stored
 * as parameters keyed by the file id, and the file is deleted whether the import commits or rolls
 * back. Two helpers inspect an input stream for a UTF-8 BOM and for the reader's default encoding.
 */
package com.me.bmp.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.server.webdomain.BSPCSVReader;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.api.error.APIErrorUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportDomainsFromCsvTask implements SchedulerExecutionInterface {

	public Logger logger = Logger.getLogger("BulkWebDomainImport");
	/**
	 * Holds only the current batch; each loop pass overwrites it.
	 */
	private ArrayList<String[]> csvContents;
	WebDomainsUtil domainUtil = new WebDomainsUtil();
	@Override
	public void executeTask(Properties taskProps) {
		String csvPath = (String) taskProps.get("file_path");
		String groupName = (String) taskProps.get("WEBDOMAIN_GROUP_NAME");
		String description = (String) taskProps.get("DESCRIPTION");
		Long groupId = (Long) taskProps.get("webdomain-group_id");
		Long fileId = (Long) taskProps.get("file_id");
		Long customerId = (Long)taskProps.get("customer_id");
		// The count accumulates across batches, e.g. batches yielding 500 and 120 distinct names
		// give a final progress of 620; a name repeated in two batches is counted in both.
		int count = 0;
		BufferedReader br = null;
		boolean state = false;
		String error = null;

		TransactionManager txMgr = DataAccess.getTransactionManager();
		try {
			// The transaction starts before the mapping delete, so a failed import also restores
			// the group's old mappings.
			txMgr.begin();
			if (groupId != null) {
				DeleteQuery dq = new DeleteQueryImpl("WebDomainGroupMapping");
				dq.setCriteria(new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));
				BSPUtil.getPersistence().delete(dq);
			}
			JSONObject json = new JSONObject();
			json.put("WEBDOMAIN_GROUP_NAME", groupName);
			json.put("DESCRIPTION", description);

			logger.log(Level.INFO,"CSV File Name : {0}",csvPath);
			// FileReader decodes with the platform default charset.
			br = new BufferedReader(new FileReader(csvPath));
			WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
			JSONObject jsonObject = new JSONObject();
                        BSPCSVReader bspcsvReader = new BSPCSVReader(br);
			boolean groupupdated = false;
			while(bspcsvReader.hasNext){
				JSONArray availableWebDomains = new JSONArray();
                // Each call returns up to 500 rows; an empty batch skips straight back to the
                // hasNext check.
                csvContents = (ArrayList) bspcsvReader.readLines(500);
                                if(csvContents.isEmpty())
                                {
                                    continue;
                                }
                                Iterator iter = csvContents.iterator();
                                HashSet<String> webdomainlist = new HashSet<String>();
                                while (iter.hasNext()) {
                                    String[] singleLine = (String[]) iter.next();
                                    // Only the first column is used, and the set removes
                                    // duplicates within this batch only.
                                    webdomainlist.add(singleLine[0]);
                                }
                                // Rows with an empty first cell are dropped before any domain is
                                // added.
                                webdomainlist.remove("");
                                iter = webdomainlist.iterator();
                                while (iter.hasNext()) {  
                                    Long webDomainID = 0l;
                                    String webDomainName = (String) iter.next();
                                    JSONObject requestJSON = new JSONObject();
                                    requestJSON.put("webdomain", webDomainName);
                                    requestJSON.put("user_added", true);
									requestJSON.put("customer_id", customerId);
                                    try
                                    {
                                        webDomainID = domainUtil.addWebDomain(requestJSON);
                                    }
                                    catch(Exception e){
                                        // Any failure while adding a domain becomes this API
                                        // error, whose description is stored as the import error
                                        // at the catch below.
                                        throw new APIHTTPException("BSP_COM0025", new Object[0]);
                                    }
                                    availableWebDomains.put(webDomainID);
                                    count++;
                                    // Progress is written after every single domain, so it can be
                                    // polled while the import runs.
                                    BSPUtil.addOrUpdateBSPParameter("csv_progress_" + String.valueOf(fileId), String.valueOf(count));
                                }
                                json.put("group_id",groupId);
                                json.put("userId",taskProps.get("userId"));
								json.put("customer_id", customerId);
                                // The group is created or updated only on the first non-empty
                                // batch; the returned id replaces groupId for mapping this and
                                // every later batch.
                                if (!groupupdated) {
                                    groupupdated = true;
                                    groupId = webDomainsUtil.updateWebDomainGroup(json);
                                }
                                jsonObject.put("WEBDOMAIN_IDS", availableWebDomains);
                                jsonObject.put("webdomain-group_id", groupId);
                                // jsonObject is reused, so each batch maps only its own domain
                                // IDs, overwriting the previous batch's values.
                                new WebDomainsUtil().addWebDomainsToGroup(jsonObject);
			}
			// Reached only when every batch finishes without an exception; it decides commit or
			// rollback below.
			state = true;
		} catch (APIHTTPException ex) {
			error = ex.toJSONObject().optString("error_description");
			logger.log(Level.WARNING,"Exception occured while importing csv",ex);
		} catch (Exception e) {
			// Any other failure is reported as the generic localized COM0004 message.
			String i18nKey = APIErrorUtil.getInstance().getErrorI18nKey("COM0004");
			error = APIErrorUtil.getInstance().getLocalizedErrorString(i18nKey, null, new Object[0]);
			logger.log(Level.WARNING,"Exception occured while importing csv",e);
		} finally {
			try {
				// The reader is closed before the commit or rollback, so the file can be deleted
				// afterwards.
				if (br != null) {
					br.close();
				}
				if (state) {
					txMgr.commit();
					BSPUtil.addOrUpdateBSPParameter("csv_status_" + String.valueOf(fileId), "success");
					ApiFactoryProvider.getFileAccessAPI().deleteFile(csvPath);
				} else {
					txMgr.rollback();
					// The failure is recorded after the rollback, which would otherwise undo it.
					BSPUtil.addOrUpdateBSPParameter("csv_error_" + String.valueOf(fileId), error);
					BSPUtil.addOrUpdateBSPParameter("csv_status_" + String.valueOf(fileId), "failed");
					logger.log(Level.WARNING,"Transaction roll back occurs for csv import");
					ApiFactoryProvider.getFileAccessAPI().deleteFile(csvPath);
				}
			} catch (Exception e) {
				// A failure in commit, rollback or the status updates is logged without its
				// exception and is not rethrown.
				logger.log(Level.WARNING,"Exception occurs in Csv Import transaction manager");
			}
		}

	}
	/**
	 * The stream is decoded as UTF-8, so a BOM shows up as a leading U+FEFF on the first line; an
	 * empty stream returns false, and closing the reader also closes the given stream.
	 */
	public boolean isBOMPresent(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF8"));
        boolean bomPresent = false;
        String UTF8_BOM = "\uFEFF";

        //Only the first line is checked for the BOM
        String firstLine = reader.readLine();
        if (firstLine != null && firstLine.startsWith(UTF8_BOM)) {
            bomPresent = true;
        }
        reader.close();

        return bomPresent;    
   }
	/**
	 * The reader uses the platform default charset, so the result reflects that charset's
	 * historical name (e.g. "UTF8"), not the stream's content; the stream is neither read nor
	 * closed.
	 */
	public boolean isUTFencoding(InputStream input) {
		boolean isUTFencoding = false;
			InputStreamReader is = new InputStreamReader(input);
			if (is.getEncoding().equalsIgnoreCase("utf8"))
				isUTFencoding = true;

		return isUTFencoding;
	}

}
