-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
-- start: the add-on (its handler, its meta file under client-data) and its status for customer 1 (disabled)
MERGE INTO AddOns (ADD_ON_ID, ADD_ON_NAME, META_FILE_PATH, HANDLER_CLASS) VALUES (1, 'BrowserSecurity', 'global/bsp-meta.json', 'com.me.bmp.server.addons.BSPApplicationAddOnHandler');
MERGE INTO AddOnStatus (ADD_ON_STATUS_ID, ADD_ON_ID, CUSTOMER_ID, STATUS, UPDATED_TIME) VALUES (1, 1, 1, 0, 0);
-- facades: browsers, extension permission names (ids 28, 36 and 55 are fixed in the code), compliance rules (issue 11)
MERGE INTO Browsers (BROWSER_ID, BROWSER_NAME, DISPLAY_NAME) KEY (BROWSER_ID) VALUES (1, 'Chrome', 'Chrome'), (2, 'Firefox', 'Firefox'), (3, 'Internet Explorer', 'Internet Explorer'), (4, 'Edge', 'Edge'), (5, 'Chromium Edge', 'Chromium Edge');
MERGE INTO ExtensionPermissions (PERMISSIONS_ID, PERMISSIONS) KEY (PERMISSIONS_ID) VALUES (1, 'activeTab'), (2, 'alarms'), (3, 'background'), (4, 'bookmarks'), (5, 'browsingData'), (6, 'clipboardRead'), (7, 'clipboardWrite'), (8, 'contentSettings'), (9, 'contextMenus'), (10, 'cookies'), (11, 'debugger'), (12, 'declarativeContent'), (13, 'declarativeNetRequest'), (14, 'desktopCapture'), (15, 'downloads'), (16, 'fontSettings'), (17, 'geolocation'), (18, 'history'), (19, 'identity'), (20, 'idle'), (21, 'management'), (22, 'notifications'), (23, 'pageCapture'), (24, 'power'), (25, 'printerProvider'), (26, 'privacy'), (27, 'gcm'), (28, 'nativeMessaging'), (29, 'platformKeys'), (30, 'processes'), (31, 'storage'), (32, 'system.cpu'), (33, 'system.memory'), (34, 'system.storage'), (35, 'tabCapture'), (36, 'proxy'), (37, 'tabs'), (38, 'topSites'), (39, 'tts'), (40, 'ttsEngine'), (41, 'unlimitedStorage'), (42, 'vpnProvider'), (43, 'wallpaper'), (44, 'webNavigation'), (45, '<all_urls>'), (46, 'sessions'), (47, 'scripting'), (48, 'search'), (49, 'sidePanel'), (50, 'offscreen'), (51, 'webAuthenticationProxy'), (52, 'fileBrowserHandler'), (53, 'documentScan'), (54, 'webview'), (55, 'webRequest'), (56, 'webRequestBlocking');
MERGE INTO ComplianceRules (RULE_ID, RULE_NAME, RULE_TYPE, PARENT_RULE_ID, MAIN_RULE, CRITICALITY) KEY (RULE_ID) VALUES
  (1, 'Data leakage prevention', 5000, NULL, NULL, NULL),
  (2, 'Threat prevention', 5000, NULL, NULL, NULL),
  (3, 'Vulnerability', 5000, NULL, NULL, NULL),
  (4, 'No risky extensions', 200, 2, 2, 15),
  (5, 'Phishing filter enabled', 200, 2, 2, 15),
  (6, 'Plugins signed', 200, 3, 3, 10),
  (7, 'Plugins up to date', 200, 3, 3, 15),
  (8, 'Password manager disabled', 200, 1, 1, 10),
  (9, 'Autofill disabled', 200, 1, 1, 5),
  (10, 'No risky extensions: Chrome', 1, 4, NULL, NULL),
  (11, 'No risky extensions: Chromium Edge', 16, 4, NULL, NULL),
  (12, 'No risky extensions: Firefox', 8, 4, NULL, NULL),
  (13, 'Phishing filter enabled: Chrome', 1, 5, NULL, NULL),
  (14, 'Phishing filter enabled: Internet Explorer', 2, 5, NULL, NULL),
  (15, 'Phishing filter enabled: Edge', 4, 5, NULL, NULL),
  (16, 'Phishing filter enabled: Chromium Edge', 16, 5, NULL, NULL),
  (17, 'Phishing filter enabled: Firefox', 8, 5, NULL, NULL),
  (18, 'Plugins signed: Chrome', 1, 6, NULL, NULL),
  (19, 'Plugins signed: Internet Explorer', 2, 6, NULL, NULL),
  (20, 'Plugins signed: Firefox', 8, 6, NULL, NULL),
  (21, 'Plugins signed: Chromium Edge', 16, 6, NULL, NULL),
  (22, 'Plugins up to date: Chrome', 1, 7, NULL, NULL),
  (23, 'Plugins up to date: Internet Explorer', 2, 7, NULL, NULL),
  (24, 'Plugins up to date: Firefox', 8, 7, NULL, NULL),
  (25, 'Plugins up to date: Chromium Edge', 16, 7, NULL, NULL),
  (26, 'Password manager disabled: Chrome', 1, 8, NULL, NULL),
  (27, 'Password manager disabled: Chromium Edge', 16, 8, NULL, NULL),
  (28, 'Password manager disabled: Firefox', 8, 8, NULL, NULL),
  (29, 'Autofill disabled: Chrome', 1, 9, NULL, NULL),
  (30, 'Autofill disabled: Chromium Edge', 16, 9, NULL, NULL);
-- views: status labels, Internet Explorer zones and this application's name
MERGE INTO IEZones (ZONE_ID, ZONE_NAME) VALUES (0, 'My Computer'), (1, 'Local intranet'), (2, 'Trusted sites'), (3, 'Internet'), (4, 'Restricted sites');
MERGE INTO ConfigStatusDefn (STATUS_ID, LABEL) VALUES (1, 'Yet to apply'), (2, 'Succeeded'), (3, 'Failed');
MERGE INTO ProfileStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (1, 'Draft'), (2, 'Published'), (3, 'Modified');
MERGE INTO ComponentPatchStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (101, 'Latest'), (102, 'Outdated'), (203, 'Obsolete');
MERGE INTO DMApplication (DMAPPLICATION_ID, DMAPPLICATION_NAME) VALUES (1, 'BSP');
-- agentmsg: inventory reference rows (issue 4)
MERGE INTO ErrorCode (ERROR_CODE, SHORT_DESC) VALUES (1, 'FILE_FAILED'), (2, 'FILE_ACCESS_DENIED'), (3, 'FILE_NO_SPACE'), (4, 'FILE_NAME_TOO_LONG'), (5, 'FILE_TOO_LARGE'), (6, 'FILE_VIRUS_INFECTED'), (7, 'FILE_TRANSIENT_ERROR'), (8, 'FILE_BLOCKED'), (9, 'FILE_SECURITY_CHECK_FAILED'), (10, 'FILE_TOO_SHORT'), (11, 'NETWORK_FAILED'), (12, 'NETWORK_TIMEOUT'), (13, 'NETWORK_DISCONNECTED'), (14, 'NETWORK_SERVER_DOWN'), (15, 'NETWORK_INVALID_REQUEST'), (16, 'SERVER_FAILED'), (17, 'SERVER_NO_RANGE'), (18, 'SERVER_BAD_CONTENT'), (19, 'SERVER_UNAUTHORIZED'), (20, 'SERVER_CERT_PROBLEM'), (21, 'SERVER_FORBIDDEN'), (22, 'USER_CANCELED'), (23, 'USER_SHUTDOWN'), (24, 'CRASH');
-- security (issue 7): API scopes and the roles they carry (role 1 Administrator, 2 Read), the admin sees customer 1
MERGE INTO APIKeyScope (SCOPE_ID, SCOPE_NAME) VALUES (1, 'bmp_admin');
MERGE INTO APIKeyScope (SCOPE_ID, SCOPE_NAME) VALUES (2, 'bmp_read');
MERGE INTO ScopeRoleRel (SCOPE_ID, AAA_ROLE_ID) VALUES (1, 1);
MERGE INTO ScopeRoleRel (SCOPE_ID, AAA_ROLE_ID) VALUES (2, 2);
MERGE INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) KEY (DC_USER_ID, CUSTOMER_ID) VALUES (1, 1);
-- verify: customer 1's default compliance profile, as an added customer gets it (BSPCustomerListener); the asset scan's compliance results go under it
MERGE INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, IS_MOVED_TO_TRASH) VALUES (1000, 'Default Compliance Profile', 64500, FALSE);
MERGE INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) KEY (PROFILE_ID, CUSTOMER_ID) VALUES (1000, 1);
MERGE INTO ComplianceToProfileRel (COMPLIANCE_ID, PROFILE_ID) VALUES (1000, 1000);
MERGE INTO ComplianceToRules (COMPLIANCE_ID, RULE_ID) KEY (COMPLIANCE_ID, RULE_ID) SELECT 1000, RULE_ID FROM ComplianceRules WHERE RULE_TYPE = 200;
