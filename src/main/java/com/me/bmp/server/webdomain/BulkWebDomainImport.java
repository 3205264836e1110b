/*
 * Checks uploaded web-domain CSV files, then either adds their domains at once or queues an import
 * task. validateCSV is the shared gate. It reads the upload row by row through BSPCSVReader,
 * rejects malformed rows, and writes each unique non-empty first-column value to a separate file.
 * Callers compare its count against the 1000 limit. processWebDomainImport stores a total and an
 * in_progress status as parameters keyed by the upload id, schedules the task, and returns
 * getCsvImportStatus for that id.
 */
package com.me.bmp.server.webdomain;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.FormFileWrapper;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkWebDomainImport {

	public Logger logger = Logger.getLogger("BMPProfileConfigLogger");
	private CSVReader csvReader = null;
	/**
	 * Holds the latest batch from readLines in processWebDomainImportFromCSV and is overwritten on
	 * each batch.
	 */
	private ArrayList<String[]> csvContents;
	WebDomainsUtil domainUtil = new WebDomainsUtil();
	public JSONArray json = new JSONArray();

	/**
	 * Each encoding check consumes and closes its own stream, so the file is opened three times.
	 * The result holds encode_error when the check fails and is otherwise empty, and exceptions
	 * are only logged.
	 */
	private JSONObject processWebDomainGroupImportFromCSV(JSONObject importDetails)
	{
		JSONObject responseJSON = new JSONObject();

		try
		{

			String csvPath = importDetails.get("file_path").toString();
			logger.log(Level.INFO, "CSV File Name : {0}", csvPath);
			File tmp = new File(csvPath);
			FormFileWrapper fm = new FormFileWrapper(tmp);
			InputStream input = fm.getInputStream();
			boolean bomPresent = isBOMPresent(fm.getInputStream());
			boolean isUTFencoding = isUTFencoding(fm.getInputStream());
			// Rejects the file when its bytes do not decode as UTF-8 or when it starts with a BOM.
			if (!isUTFencoding || (isUTFencoding && bomPresent)) {
				responseJSON.put("encode_error", "CSV file not utf-8 encoded");
				return responseJSON;
			}
			

			JSONObject constraintJSON = new JSONObject();
			String apiName = "WebDomainCSVImport"; // BULK DOMAIN IMPORT API



			constraintJSON.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());


		}
		catch (Exception e) {
			logger.log(Level.INFO, null, e);
		}
		return responseJSON;
	}
	
	/**
	 * Java's UTF-8 reader keeps a leading BOM as the character U+FEFF, so only the first line
	 * needs checking. An empty stream gives false, and the stream is closed before returning.
	 */
	public boolean isBOMPresent(InputStream input) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
        boolean bomPresent = false;
        final String UTF8_BOM = "\uFEFF";

        final String firstLine = reader.readLine();
        if (firstLine != null && firstLine.startsWith(UTF8_BOM)) {
            bomPresent = true;
        }

        reader.close();
        return bomPresent;
    }
	
	/**
	 * Reads the whole stream, so an empty stream counts as UTF-8 and a large one costs a full
	 * pass.
	 */
	public boolean isUTFencoding(InputStream input) {
        boolean isUTFencoding = false;
        // The whole stream must decode as UTF-8; the decoder reports a malformed byte. The given
        // stream is closed here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8.newDecoder()))) {
            while (reader.readLine() != null) {
            }
            isUTFencoding = true;
        } catch (IOException e) {
            // a byte that is not UTF-8, or the file could not be read
        }
        return isUTFencoding;
    }

	/**
	 * Returns each added domain with its id, or an empty array when the encoding check fails.
	 * After validateCSV passes, the original file is reread in batches of 500 rows. Names are
	 * deduplicated only within a batch, so a name repeated in a later batch is passed to
	 * addWebDomain again. Any addWebDomain failure aborts with BSP_COM0025, and domains already
	 * added stay added.
	 */
	public JSONArray processWebDomainImportFromCSV(JSONObject domainImportDetails) throws APIHTTPException,IOException, JSONException {

		JSONArray availableWebDomains = new JSONArray();
		ArrayList<String> uniqueWebDomainList = new ArrayList<String>();
		String csvPath = domainImportDetails.get("file_path").toString();
		logger.log(Level.INFO, "CSV File Name : {0}", csvPath);
		// validateCSV also rewrites the unique first-column names to file_path. The 1000
		// limit counts unique non-empty names, not raw rows.
		String file_path = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads"+ File.separator + "webdomains.csv";
		int lines = validateCSV(csvPath, file_path);
		if(lines > 1000){
			throw new APIHTTPException("BSP_COM0023", new Object[0]);
		}
		File tmp = new File(csvPath);
		FormFileWrapper fm = new FormFileWrapper(tmp);
		InputStream input = fm.getInputStream();
		boolean bomPresent = isBOMPresent(fm.getInputStream());
		boolean isUTFencoding = isUTFencoding(fm.getInputStream());
		if (!isUTFencoding || (isUTFencoding && bomPresent)) { 
			logger.log(Level.WARNING, "encode_error CSV file not utf-8 encoded");
		} else {
			InputStreamReader inputStreamReader = new InputStreamReader(input,"UTF-8");
			BufferedReader br = new BufferedReader(inputStreamReader);
			BSPCSVReader bspcsvReader = new BSPCSVReader(br);

			// Once the reader hits end of input, hasNext is false and readLines returns an empty
			// list, so the continue ends the loop.
			while(bspcsvReader.hasNext) {
				csvContents = (ArrayList) bspcsvReader.readLines(500);
				if(csvContents.isEmpty()) {
					continue;
				}
				Iterator iter = csvContents.iterator();
				// For the rows a.com, a.com and b, the set is {a.com, b}. b has no dot and is
				// skipped, so one domain is added.
				HashSet<String> webdomainlist= new HashSet<String>();
				while (iter.hasNext()) { // To ignore duplicate entries
					String[] singleLine = (String []) iter.next();
					webdomainlist.add(singleLine[0]);
				}
				iter =  webdomainlist.iterator();
				while(iter.hasNext()) {
					Long webDomainID = 0l;
					String webDomainName = iter.next().toString();
					if(webDomainName.contains(".")){
						JSONObject requestJSON = new JSONObject();
						requestJSON.put("webdomain", webDomainName);
						requestJSON.put("user_added", true);
						try {
							webDomainID = domainUtil.addWebDomain(requestJSON);
						}
						catch(Exception e) {
							throw new APIHTTPException("BSP_COM0025",new Object[0]);
						}

						JSONObject addToDomain = new JSONObject();
						addToDomain.put("webdomain_id", webDomainID);
						addToDomain.put("webdomain_name", webDomainName);
						availableWebDomains.put(addToDomain);
					}
				}
			}
		}
		input.close();
		return availableWebDomains;
	}

	/**
	 * Reads WEBDOMAIN_GROUP_NAME and CSV_FILE_ID from msg_body, and an optional webdomain-group_id
	 * from msg_header.resource_identifier. The size, content-type and validation checks all run
	 * before any status parameter is written, so a rejected file leaves no status entry.
	 */
	public JSONObject processWebDomainImport(JSONObject message) throws Exception{
		JSONObject json = message.getJSONObject("msg_body");
		String groupName = json.getString("WEBDOMAIN_GROUP_NAME");
		Properties taskProps = new Properties();
		Long fileId = json.getLong("CSV_FILE_ID");
		String filePath = FileUploadManager.getFilePath(fileId);
		File file = new File(filePath);
		// A file of exactly this size passes, and one byte more is rejected with BSP_COM0028.
		if (file.length() > 31457280l) {  // 30MB - 30 * 1024 * 1024
			throw new APIHTTPException("BSP_COM0028", new Object[0]);
		}
		Tika tika = new Tika();
		// Tika judges by the file name and leading bytes, and anything not reported as text/csv is
		// rejected.
		String contentType = tika.detect(file);
		if (!contentType.equalsIgnoreCase("text/csv")) {
			throw new APIHTTPException("BSP_COM0024",new Object[0]);
		}
		if(message.getJSONObject("msg_header").getJSONObject("resource_identifier").has("webdomain-group_id")) {
			taskProps.put("webdomain-group_id", message.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("webdomain-group_id"));
		}
		// validateCSV writes this file, named by the upload's id. It is handed to the task as
		// file_path.
		String file_path = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads"+ File.separator + "webdomains_" + fileId + ".csv";
		taskProps.put("file_path",file_path);
		taskProps.put("file_id", fileId);
		taskProps.put("WEBDOMAIN_GROUP_NAME",groupName);
		taskProps.put("DESCRIPTION",json.optString("DESCRIPTION"));
		taskProps.put("userId",DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
		taskProps.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
		HashMap taskInfoMap = new HashMap<>();
		taskInfoMap.put("taskName","ImportCsvFile");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName","bspPool");
	
		int lines =0;
		// Both limits apply to the unique count: 1000 passes, 1001 fails, and 0 means no usable
		// name. On any failure, including a bad row inside validateCSV, the partly written file is
		// deleted before rethrowing.
		try{
		lines = validateCSV(filePath, file_path);
		if(lines > 1000){
			throw new APIHTTPException("BSP_COM0023", new Object[0]);
		}  
		
		if(lines == 0){
			throw new APIHTTPException("BSP_COM0027", new Object[0]);
		}
		}catch(Exception ex){
			ApiFactoryProvider.getFileAccessAPI().deleteFile(file_path);
			throw ex;
		}
		
		// getCsvImportStatus reads these entries back by the same upload id.
		BSPUtil.addOrUpdateBSPParameter("csv_total_"+String.valueOf(fileId), String.valueOf(lines));
		BSPUtil.addOrUpdateBSPParameter("csv_status_"+String.valueOf(fileId), "in_progress");

		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.ImportDomainsFromCsvTask",taskInfoMap,taskProps);
		
		JSONObject request = new JSONObject();
		request.put("summar_id", fileId);
		
		return getCsvImportStatus(request);
	}

	/**
	 * Writes each unique non-empty first-column value to file_path, one per line, and returns how
	 * many were written. A first cell of "." fails with BSP_COM0025. A row with more than one
	 * distinct non-empty cell fails with BSP_COM0024, so "a.com,a.com" passes and "a.com,b.com"
	 * fails. An encoding problem is only logged here and reading continues.
	 */
	public int validateCSV(String filePath, String file_path) throws APIHTTPException,IOException {
		File tmp = new File(filePath);
		FormFileWrapper fm = new FormFileWrapper(tmp);
		InputStream input = fm.getInputStream();
		boolean bomPresent = isBOMPresent(fm.getInputStream());
		boolean isUTFencoding = isUTFencoding(fm.getInputStream());
		
		if (!isUTFencoding || (isUTFencoding && bomPresent)) {
			logger.log(Level.WARNING, "encode_error CSV file not utf-8 encoded");
		} 
		InputStreamReader inputStreamReader = new InputStreamReader(input,"UTF-8");
		BufferedReader reader = new BufferedReader(inputStreamReader);
		BSPCSVReader bspcsvReader = new BSPCSVReader(reader);
		int lines =0;
		
		FileWriter fileWriter = new FileWriter(file_path);
		BufferedWriter out = new BufferedWriter(fileWriter);
		HashSet<String> webdomainList = new HashSet<String>();
		
		try{
			while(bspcsvReader.hasNext) {
				String str[] =  bspcsvReader.readNext();
				if(str != null){
					if(str[0].equals("."))
					{
						throw new APIHTTPException("BSP_COM0025",new Object[0]);
					}
					if(str[0].equals(""))
					{
						if(str.length > 1)
						{
							throw new APIHTTPException("BSP_COM0024",new Object[0]);

						}
					}
					if(str.length > 1){
						HashSet<String> list = new HashSet<String>();
						list.addAll(Arrays.asList(str));
						list.remove("");
						if(list.size() > 1 || list.isEmpty())
						{
							throw new APIHTTPException("BSP_COM0024",new Object[0]);
						}
					}

					// HashSet.add returns false for a repeat, so each name is written and counted
					// once. An empty first cell, as from a blank line, is skipped.
					if(!str[0].equals("") && webdomainList.add(str[0])){
						out.write(str[0]);
						out.newLine();
						lines++;
					}
				}else{
					bspcsvReader.hasNext = false;
				}
			}
		}
		catch(Exception ex){
			throw ex;
		} finally {
			// Closing in finally leaves the output complete even when a row throws;
			// processWebDomainImport then deletes it.
			if (out != null) {
				out.flush();
				out.close();
			}
			if(reader != null)
				reader.close();
		}
		return lines;
	}
	
	/**
	 * A non-zero summar_id returns the total, progress, status and remarks for that upload. When
	 * the status reads success or failed, all four entries are removed. A missing or zero id,
	 * which optLong returns as 0, lists every csv_status_ entry instead.
	 */
	public JSONObject getCsvImportStatus(JSONObject request) throws DataAccessException,JSONException {
		Long id = request.optLong("summar_id");
		String status;
		JSONObject response = new JSONObject();
		if(id !=null && id != 0) {
			response.put("total", BSPUtil.getBSPParameter("csv_total_"+String.valueOf(id)));
			response.put("progress", BSPUtil.getBSPParameter("csv_progress_"+String.valueOf(id)));
			status =  String.valueOf(BSPUtil.getBSPParameter("csv_status_"+String.valueOf(id)));
			response.put("remarks",BSPUtil.getBSPParameter("csv_error_"+String.valueOf(id)));
			response.put("status",status);
			if(status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")){
				BSPUtil.removeBSPParameter("csv_error_"+String.valueOf(id));
				BSPUtil.removeBSPParameter("csv_total_"+String.valueOf(id));
				BSPUtil.removeBSPParameter("csv_progress_"+String.valueOf(id));
				BSPUtil.removeBSPParameter("csv_status_"+String.valueOf(id));
			}
		}
		else{
			JSONArray jsonArr = new JSONArray();
			DataObject dataObject = DataAccess.get("BspParams",new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), "csv_status_", QueryConstants.STARTS_WITH));
			Iterator itr = dataObject.getRows("BspParams");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject json = new JSONObject();
				// Splitting "csv_status_42" on the prefix gives ["", "42"], so index 1 is the
				// upload id.
				String str[] = ((String) row.get("PARAM_NAME")).split("csv_status_");
				json.put("Id", str[1]);
				json.put("status", row.get("PARAM_VALUE"));
				jsonArr.put(json);
			}
			response.put("csv_details", jsonArr);
		}
		return response;
	}

	/**
	 * Removes the csv_ entries of every upload at once; a database failure is only logged.
	 */
	public void removeCSVBSPParams(){
		try{
			DataAccess.delete("BspParams",new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), "csv_", QueryConstants.STARTS_WITH));
		}
		catch(DataAccessException e){
			logger.log(Level.WARNING, "Exception while clearing CSV entries in bsp params");
		}
	}
	   
	
	
	
}
