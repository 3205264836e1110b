-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
-- start: the add-on (its handler, its meta file under client-data) and its status for customer 1 (disabled)
MERGE INTO AddOns (ADD_ON_ID, ADD_ON_NAME, META_FILE_PATH, HANDLER_CLASS) VALUES (1, 'BrowserSecurity', 'global/bsp-meta.json', 'com.me.bmp.server.addons.BSPApplicationAddOnHandler');
MERGE INTO AddOnStatus (ADD_ON_STATUS_ID, ADD_ON_ID, CUSTOMER_ID, STATUS, UPDATED_TIME) VALUES (1, 1, 1, 0, 0);
