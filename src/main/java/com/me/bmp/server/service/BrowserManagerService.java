/*
 * Lifecycle service for the browser management module, driven through create, start, stop and
 * destroy. create loads API error definitions from an XML file under the server home. start runs a
 * fixed sequence on one thread: it registers change listeners, regenerates agent server info and
 * agent settings, builds the JRM key store, clears session APIs, refreshes the component archive
 * checksum, updates add-on status and metadata, rewrites placeholder values in web server proxy
 * and integration conf files, and registers customer listening only in MSP mode. Several helpers
 * catch their own failures, but an exception from generateAddOnMetafiles leaves the proxy and
 * integration conf steps unrun. destroy clears session APIs again, and stop records a server
 * shutdown.
 */
package com.me.bmp.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.bmp.server.addons.BSPApplicationAddOnHandler;
import com.me.bmp.server.agent.serverInfoJSON.AgentServerInfoCreation;
import com.me.bmp.server.agent.settings.AgentSettingsHandler;
import com.me.bmp.server.common.BSPCustomerListener;
import com.me.bmp.server.config.BMPProfileDistributionCGMemberListener;
import com.me.bmp.server.handlers.BSPHandler;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.bmp.server.javarulesmanager.keystore.JRMKeyStoreHandler;
import com.me.bmp.server.license.BSPLicenseListener;
import com.me.bmp.server.proxy.BMPProxyListenerImpl;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.sites.GroupListenerHandler;
import com.me.bmp.server.sites.SiteGroupListener;
import com.me.dc.server.addons.listener.handler.FreeAddOnListenerHandler;
import com.me.dconpremise.integration.browsersecurityplus.BSPIntegUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.ServerSANCertificateGeneratorTask;
import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredHandler;
import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.mdm.api.error.APIErrorUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance state; every step works through shared singletons, static handlers and files
 * under the server home.
 */
public class BrowserManagerService implements Service {

    private static Logger logger = Logger.getLogger("BMPServiceLogger");

    /**
     * The error file path is built from the server.home system property, so if that property is
     * unset the path begins with the literal text "null".
     */
    @Override
    public void create(DataObject dobj) {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "-----------------------------Creating BrowserManager Service...------------------------------");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "BrowserManager" + File.separator + "api" + File.separator + "bsp-op-api-error-constants.xml");
        APIErrorUtil.getInstance().parseAndAddErrorsFromXML(file);
    }

    /**
     * Any failure while clearing session APIs is logged and swallowed, so destroy always returns
     * normally.
     */
    @Override
    public void destroy() {
        try {
            SessionAPIHandler.getInstance().emptyAllSessionAPIs();
        }
        catch(DataAccessException e) {
            logger.log(Level.SEVERE,"Exception while starting service", e);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while starting service", e);
        }
    }

   /**
    * Steps run in this order and each runs once per start; only the helpers that catch internally
    * let later steps continue after a failure.
    */
   @Override
    public void start() throws Exception {
       logger.log(Level.INFO, "Starting BrowserManager Service...");


       registerProxyListener(); //Listener for Proxy modifications
       registerInvDataLister(); //Inventory Change Listener
       registerCGMemberListener(); //Listener for Group associations
       registerGroupChangeListener(); //Listener for Group modifications
       agentServerInfoGenerationTask(); //Server info JSON for agents
       regenerateAgentSettings(); //Agent settings update
       
       //Generate Key store for JRM
       JRMKeyStoreHandler.getInstance(). generateKeyStoreForJRM();
       
       // Session APIs are emptied here as well as in destroy, so entries left over when destroy
       // did not run are cleared at startup.
       SessionAPIHandler.getInstance().emptyAllSessionAPIs();
       SoMUtil.writeSoMPropsInFile();
       
       // Register Role Listener
       BSPHandler.registerRoleListener();
      
       LicenseListenerHandler.getInstance().addLicenseListener(new BSPLicenseListener());
       
       // Checksum data for the agent component archive is refreshed before the add-on meta JSON is
       // regenerated and the add-on listener is registered.
       String componentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "bsp_component.7z";
       checkAndSetCheckSumValueTable(componentPath);
       BSPApplicationAddOnHandler.regenerateBSPMetaJSON();
       FreeAddOnListenerHandler.getInstance().addFreeAddOnListener(BSPApplicationAddOnHandler.getInstance());
       updateAddOnStatus();
       generateAddOnMetafiles();
       generateNginxApacheBSPProxy();
       regenerateBSPIntegrationConf();
       // The customer listener is registered only on MSP installs.
       if(CustomerInfoUtil.getInstance().isMSP()){
    	   CustomerHandler.getInstance().addCustomerListener(new BSPCustomerListener());
       }
   }

    /**
     * Builds the agent server info JSON, passing an empty Properties object as the task input.
     */
    private void agentServerInfoGenerationTask() {
        Properties taskProps = new Properties();
        new AgentServerInfoCreation().createServerInfoJSON(taskProps);
        logger.log(Level.INFO, "Called agentServerInfoGenerationTask"); //NO I18N
    }

    @Override
    public void stop() throws Exception {
        // Records the shutdown in the server build history; nothing registered in start is removed
        // here.
        DCServerBuildHistoryProvider.getInstance().updateDCServerShutdown();
    }

    /**
     * Runs the SAN certificate generator task synchronously with empty properties.
     */
    private static void checkAndGenerateServerCertificate() {
        Properties properties = new Properties();
        HashMap taskInfo = new HashMap();
        taskInfo.put("taskName", "ServerSANCertificateGeneratorTask");
        taskInfo.put("schedulerTime", System.currentTimeMillis());
        new ServerSANCertificateGeneratorTask().executeTask(properties);
    }

    private void registerInvDataLister() {
        InventoryDataChangeListener listener = new InventoryDataChangeListener();
        InventorySummaryHandler.getInstance().addSummaryListener(listener);
    }

    private void registerCGMemberListener() {
        BMPProfileDistributionCGMemberListener groupListener = new BMPProfileDistributionCGMemberListener();
        CustomGroupUtil.getInstance().addCustomGroupListener(groupListener);
    }
    
    private void registerGroupChangeListener() {
        SiteGroupListener siteGroupListener = new SiteGroupListener();
        GroupListenerHandler.getInstance().addGroupModifiedListener(siteGroupListener);
    }
    
    /**
     * Acts only when bspaddon_service has never been set. If it is null and no BrowserSecurityPlus
     * server settings exist, or reading them failed so props stays null, the flag is set to
     * "true". An existing value, including "false", is never overwritten.
     */
    private void updateAddOnStatus()
    {
        String addonStatus = SyMUtil.getSyMParameter("bspaddon_service");
        if (addonStatus == null) 
        {
            Properties props = null;
            try {
                props = SolutionUtil.getInstance().getServerSettings("BrowserSecurityPlus");
            } catch (SyMException e) {
                logger.log(Level.SEVERE, "Exception occured {0}", e.getMessage());
            }
            if (props == null || props.isEmpty()) {
                SyMUtil.updateSyMParameter("bspaddon_service", "true");
            }
        }
    }
    
    /**
     * Selects AddOnStatus rows joined to the AddOns entry named BrowserSecurity, stamps each row
     * and regenerates add-on metadata for that row's customer. If the query finds nothing, no
     * metadata is generated.
     */
    private void generateAddOnMetafiles() throws Exception
  	{
  		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOns"));
  		selectQuery.addJoin(new Join("AddOns", "AddOnStatus", new String[] {"ADD_ON_ID"}, new String[] {"ADD_ON_ID"}, Join.INNER_JOIN));
  		selectQuery.addSelectColumn(new Column("AddOnStatus",  "ADD_ON_STATUS_ID"));
  		selectQuery.addSelectColumn(new Column("AddOnStatus",  "CUSTOMER_ID"));
  		selectQuery.setCriteria(new Criteria(new Column("AddOns", "ADD_ON_NAME"), "BrowserSecurity", QueryConstants.EQUAL)); //No I18N
  		DataObject dataObject = DataAccess.get(selectQuery);
  		
  		if(dataObject != null && !dataObject.isEmpty()){
  			Iterator itr=null;
  			Row addonstatus = null;
  			itr= dataObject.getRows("AddOnStatus");
  			while(itr.hasNext()){
  				addonstatus =((Row) itr.next());
  				Long customerId = (Long) addonstatus.get("CUSTOMER_ID");
  				// UPDATED_TIME is stored in whole seconds, e.g. 1700000000123 ms becomes
  				// 1700000000.
  				addonstatus.set("UPDATED_TIME", System.currentTimeMillis()/1000L);
  				dataObject.updateRow(addonstatus);
  				// The whole data object is written back on each pass, so by the nth row the n rows
  				// stamped so far are persisted before that customer's metadata is generated.
  				DataAccess.update(dataObject);
  				
  				AddOnHandler.getInstance().generateAddonsMeta(customerId);
  			}
  		}
  		
  	}
    
    private static void registerProxyListener(){
        ProxyConfiguredHandler.getInstance().addProxyConfiguredListener( new BMPProxyListenerImpl());
    }
    /**
     * Looks up the checksum record for the given path. If one exists, it is updated by its
     * CHECKSUM_ID; if none exists, a new record is added with a null id. A non-empty result with
     * no ChecksumValues row changes nothing and logs no failure. Any exception, including a null
     * lookup result, is logged without a stack trace and not rethrown.
     */
    public static void checkAndSetCheckSumValueTable(String downloadURL) {
	    try {
	    	DataObject checkSumDo=BSPApplicationAddOnHandler.getCheckSumDO(downloadURL);
				if(!checkSumDo.isEmpty()){
					Row checkSumRow = checkSumDo.getRow("ChecksumValues");
					if(checkSumRow != null){
							Long checkSuMID=(Long)checkSumRow.get("CHECKSUM_ID");
							logger.info(downloadURL+" Updating Check Sum Value with CheckSuMID "+checkSuMID);
							checkSumDo=ChecksumUtil.getInstance().addOrUpdateCheckSumValues(checkSuMID,downloadURL,downloadURL);
					}
				}
				else{
					logger.info(downloadURL+" Adding Check Sum Value with CheckSuMID ");
					checkSumDo=ChecksumUtil.getInstance().addOrUpdateCheckSumValues(null,downloadURL,downloadURL);
				}
				// Failure is judged only by the result of the add or update call; a null or empty
				// result is logged as severe.
				if(checkSumDo==null || checkSumDo.isEmpty()){
					logger.severe(downloadURL+" Check sum value updation failed. ");
				}
	    } catch(Exception ex) {
	        logger.severe(downloadURL+" Exception in check sum value updation.");
	    }
    }
    
    /**
     * These conf paths are relative and are prefixed with the canonical server home when used.
     */
    private static final String FS = File.separator;
    private static final String NGINX_CONF_DIR = "nginx" + FS + "conf" + FS;
    public static final String NGINX_BSP_PROXY_CONF_FILE = NGINX_CONF_DIR+ "bsp-nginx-proxy.conf";
    
    private static final String HTTPD_CONF_FILE = "apache"+ File.separator +"conf"+ File.separator +"tomcat"+ File.separator +"bsp_mod_jk_includes.conf";//No I18N
    
    /**
     * Collects web server settings, adds the basic auth and gzip settings and the server home,
     * then fills %key% placeholders in the nginx and Apache BSP proxy conf files. A file that does
     * not exist is skipped, and any failure is logged as a warning and not rethrown.
     */
    private void generateNginxApacheBSPProxy(){
        try {
			Properties wsProps = WebServerUtil.getWebServerSettings();
			
			String serverHome = WebServerUtil.getServerHomeCanonicalPath();
			// Backslashes are turned into forward slashes because the path later becomes a
			// replaceAll replacement string, where a backslash is an escape character and would be
			// dropped or cause an error.
			serverHome = serverHome.replace("\\", "/");
			logger.log(Level.INFO,"Server Home from generatenginxConfFiles " +serverHome);
		    WebServerUtil.setBasicAuth(wsProps);
		    String nginxConfFileName = serverHome + FS + NGINX_BSP_PROXY_CONF_FILE;
		    String apacheConfFileName = serverHome + FS + HTTPD_CONF_FILE;

		    WebServerUtil.includeGzipCompressionFiles(wsProps);
		    // server.home is added after the gzip and basic auth settings, so the placeholder
		    // %server.home% gets the forward-slash path.
		    wsProps.setProperty("server.home", serverHome);
		    logger.log(Level.INFO,"Server Home from wsProps " +serverHome);

		    logger.log(Level.INFO, "Going to update nginx conf files with the following web setting properties " + wsProps);
		    
		    if(new File(nginxConfFileName).exists()){
		        findAndReplaceStrings(nginxConfFileName, wsProps, "%",false);
		    }

		    if(new File(apacheConfFileName).exists()){
		    	findAndReplaceStrings(apacheConfFileName, wsProps, "%",false);//No I18N
		    }
			
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.WARNING, "Caught exception in generateNginxConfFiles()", ex);
			ex.printStackTrace();
		}
    }
    
    /**
     * Reads the whole file into memory, then for each property key builds the token
     * prefix+key+suffix, e.g. key server.home with "%" gives %server.home%, and replaces every
     * occurrence with the property value. If the file already contains the marker
     * #bspuncommentaddon, no replacements are made. Errors are logged and rethrown to the caller.
     */
    private void findAndReplaceStrings(String sourceFileName , Properties findReplPair , String keyPrefixSuffix , boolean isQuoteReplacement) throws Exception{
		FileReader freader = null;
		FileWriter fwriter = null;
		try {
			logger.log(java.util.logging.Level.INFO, "Invoked  findAndReplaceStringInFile with source fileName: "+sourceFileName+" dest fileName: "+sourceFileName+" input strings: "+findReplPair);
			File sourceFile = new File (sourceFileName);
			boolean replace= false;
			// A missing file is reported as FileNotFoundException, which is logged again and
			// rethrown by the catch below.
			if(!sourceFile.exists()){
				logger.log(java.util.logging.Level.WARNING, "Source File does not exist. "+ sourceFileName);
				throw new FileNotFoundException("File does not exist: " + sourceFileName); //NO I18N
			}
			freader = new FileReader(sourceFileName);
			int read=0;
			char []chBuf = new char[500];
			StringBuilder strBuilder = new StringBuilder();
			while((read= freader.read(chBuf))>-1){
				strBuilder.append(chBuf, 0, read);
			}
			freader.close();
			String finalStr= strBuilder.toString();
			if (!finalStr.contains("#bspuncommentaddon")) {
				Enumeration prkeys = findReplPair.propertyNames();
				while (prkeys.hasMoreElements()) {
					String findStr = (String) prkeys.nextElement();
					String replaceStr = findReplPair.getProperty(findStr);
					findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;
					// The presence check is literal, but the non-quote path uses replaceAll, where
					// the token is a regular expression (the dot in %server.home% matches any
					// character) and $ or \ in the value are treated specially.
					if (finalStr.contains(findStr)) {
						if (isQuoteReplacement) {
							finalStr = finalStr.replace(findStr, replaceStr);
						} else {
							finalStr = finalStr.replaceAll(findStr, replaceStr);
						}
						replace = true;
						logger.log(java.util.logging.Level.INFO,
								"Invoked  findAndReplaceStrings findStr: " + findStr + " replaceStr: " + replaceStr);
					}
				}
			}
			// The file is rewritten, truncated first, only when at least one token matched;
			// otherwise it is left unchanged on disk. Both reading and writing use the platform
			// default charset.
			if(replace){
				fwriter = new FileWriter(sourceFileName, false);
				fwriter.write(finalStr, 0, finalStr.length());
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.SEVERE, "Caught exception in findAndReplaceStrings() source fileName: "+sourceFileName+" dest fileName: "+sourceFileName+" input strings: "+findReplPair+" exception: "+ex);
			ex.printStackTrace();
			throw ex;
		}finally{
			if (freader!=null) {
				freader.close();
			}
			if (fwriter!=null) {
				fwriter.close();
			}
		}
	}
    /**
     * When the BSP server details report bsp_enable true, the placeholder pattern
     * #$REPLACE-IN-RUNTIME-BSP$# is replaced with the host and protocol in the Apache and then the
     * nginx integration.conf. When it is false or missing, nothing is written. Errors are logged
     * and swallowed.
     */
    private void regenerateBSPIntegrationConf() {
    	try{
    		String apacheConfFile;
    		String nginxConfFile;
    		String serverHome = System.getProperty("server.home");
    		// If server.home is unset, the conf paths start with the literal text "null".
    		if(serverHome != null){
    			serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
    		}
            apacheConfFile = serverHome+File.separator+"apache"+File.separator+"conf"+File.separator+"integration.conf";
            nginxConfFile = serverHome+File.separator+"nginx"+File.separator+"conf"+File.separator+"integration.conf";
    		
            JSONObject jsonObject = BSPIntegUtil.getInstance().getBSPServerDetails();
       	 	
       	 	JSONObject requestIntegUpdateJSON = new JSONObject();
       	 	boolean integrated = jsonObject.optBoolean("bsp_enable",false);
       	 	
       	 	if(integrated){
       	 		requestIntegUpdateJSON.put("host", jsonObject.get("bsp_host"));
       	 		requestIntegUpdateJSON.put("port", jsonObject.get("bsp_port"));
       	 		requestIntegUpdateJSON.put("protocol", jsonObject.get("bsp_protocol"));
       	 		// The doubled backslashes make the dollar signs literal in the regular expression.
       	 		requestIntegUpdateJSON.put("regex", "#\\$REPLACE-IN-RUNTIME-BSP\\$#");
       	 		requestIntegUpdateJSON.put("enable", jsonObject.getBoolean("bsp_enable"));
       	 		
       	 		JSONObject requestJSON = new JSONObject();
   			 	JSONObject temp = new JSONObject();
   			 	// The host gets ":port" appended only when the port string is non-empty, e.g. host
   			 	// h with port 8443 becomes "h:8443", while an empty port leaves just "h".
   			 	temp.put("host", requestIntegUpdateJSON.getString("host")+ (requestIntegUpdateJSON.optString("port", "").equals("")? "":(":"+ requestIntegUpdateJSON.getString("port"))));
   			 	temp.put("protocol", requestIntegUpdateJSON.getString("protocol"));
   			 	requestJSON.put("replacements", temp);
   			 	requestJSON.put("regex", requestIntegUpdateJSON.get("regex"));
   			 	requestJSON.put("integration_file", apacheConfFile);
   			 	BSPIntegUtil.getInstance().updateIntegrationConf(requestJSON);
   			 	
   			 	// The same request object is reused, with only integration_file swapped, so both
   			 	// files receive identical replacements.
   			 	requestJSON.put("integration_file", nginxConfFile);
   			 	BSPIntegUtil.getInstance().updateIntegrationConf(requestJSON);
       	 	 }
       	 
    	}catch (Exception e) {
    		logger.log(Level.SEVERE,"unable to regenerate the integration conf files",e);
    	}
    }
    /**
     * On MSP installs, settings are regenerated for every customer. Otherwise the settings for
     * customer 1 are read, tagged with customer_id 1, and written back.
     */
    public void regenerateAgentSettings() {
        if(CustomerInfoUtil.getInstance().isMSP()){
            AgentSettingsHandler.generateAgentSettingsForAllCustomers();
        }else{
            JSONObject json = AgentSettingsHandler.getAgentSettings(1L);
            json.put("customer_id", 1L);
            AgentSettingsHandler.updateAgentSettings(json);
        }
    }
}
