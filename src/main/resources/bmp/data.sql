-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
