-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
-- views: status labels, Internet Explorer zones and this application's name
MERGE INTO IEZones (ZONE_ID, ZONE_NAME) VALUES (0, 'My Computer'), (1, 'Local intranet'), (2, 'Trusted sites'), (3, 'Internet'), (4, 'Restricted sites');
MERGE INTO ConfigStatusDefn (STATUS_ID, LABEL) VALUES (1, 'Yet to apply'), (2, 'Succeeded'), (3, 'Failed');
MERGE INTO ProfileStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (1, 'Draft'), (2, 'Published'), (3, 'Modified');
MERGE INTO ComponentPatchStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (101, 'Latest'), (102, 'Outdated'), (203, 'Obsolete');
MERGE INTO DMApplication (DMAPPLICATION_ID, DMAPPLICATION_NAME) VALUES (1, 'BSP');
