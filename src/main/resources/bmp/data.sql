-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
-- views: status labels, Internet Explorer zones and this application's name
MERGE INTO IEZones (ZONE_ID, ZONE_NAME) VALUES (0, 'My Computer'), (1, 'Local intranet'), (2, 'Trusted sites'), (3, 'Internet'), (4, 'Restricted sites');
MERGE INTO ConfigStatusDefn (STATUS_ID, LABEL) VALUES (1, 'Yet to apply'), (2, 'Succeeded'), (3, 'Failed');
MERGE INTO ProfileStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (1, 'Draft'), (2, 'Published'), (3, 'Modified');
MERGE INTO ComponentPatchStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (101, 'Latest'), (102, 'Outdated'), (203, 'Obsolete');
MERGE INTO DMApplication (DMAPPLICATION_ID, DMAPPLICATION_NAME) VALUES (1, 'BSP');
-- agentmsg: inventory reference rows (issue 4)
MERGE INTO Browsers (BROWSER_ID, BROWSER_NAME, DISPLAY_NAME) VALUES (1, 'Chrome', 'Google Chrome'), (2, 'Firefox', 'Mozilla Firefox'), (3, 'Internet Explorer', 'Internet Explorer'), (4, 'MicrosoftEdge.exe', 'Microsoft Edge'), (5, 'msedge.exe', 'Microsoft Edge (Chromium)');
MERGE INTO ExtensionPermissions (PERMISSIONS_ID, PERMISSIONS) VALUES (1, 'tabs'), (2, 'storage'), (3, 'cookies'), (4, 'history'), (5, 'bookmarks'), (6, 'downloads'), (7, 'webRequest'), (8, 'webRequestBlocking'), (9, 'proxy'), (10, 'management'), (11, 'nativeMessaging'), (12, 'clipboardRead'), (13, 'geolocation'), (14, 'notifications'), (15, 'activeTab'), (16, '<all_urls>');
MERGE INTO ErrorCode (ERROR_CODE, SHORT_DESC) VALUES (1, 'FILE_FAILED'), (2, 'FILE_ACCESS_DENIED'), (3, 'FILE_NO_SPACE'), (4, 'FILE_NAME_TOO_LONG'), (5, 'FILE_TOO_LARGE'), (6, 'FILE_VIRUS_INFECTED'), (7, 'FILE_TRANSIENT_ERROR'), (8, 'FILE_BLOCKED'), (9, 'FILE_SECURITY_CHECK_FAILED'), (10, 'FILE_TOO_SHORT'), (11, 'NETWORK_FAILED'), (12, 'NETWORK_TIMEOUT'), (13, 'NETWORK_DISCONNECTED'), (14, 'NETWORK_SERVER_DOWN'), (15, 'NETWORK_INVALID_REQUEST'), (16, 'SERVER_FAILED'), (17, 'SERVER_NO_RANGE'), (18, 'SERVER_BAD_CONTENT'), (19, 'SERVER_UNAUTHORIZED'), (20, 'SERVER_CERT_PROBLEM'), (21, 'SERVER_FORBIDDEN'), (22, 'USER_CANCELED'), (23, 'USER_SHUTDOWN'), (24, 'CRASH');
