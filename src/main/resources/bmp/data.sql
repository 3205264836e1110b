-- start: the one customer
MERGE INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (1, 'Default customer');
-- views: status labels, Internet Explorer zones and this application's name
MERGE INTO IEZones (ZONE_ID, ZONE_NAME) VALUES (0, 'My Computer'), (1, 'Local intranet'), (2, 'Trusted sites'), (3, 'Internet'), (4, 'Restricted sites');
MERGE INTO ConfigStatusDefn (STATUS_ID, LABEL) VALUES (1, 'Yet to apply'), (2, 'Succeeded'), (3, 'Failed');
MERGE INTO ProfileStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (1, 'Draft'), (2, 'Published'), (3, 'Modified');
MERGE INTO ComponentPatchStatusDefinition (STATUS_ID, STATUS_DEF) VALUES (101, 'Latest'), (102, 'Outdated'), (203, 'Obsolete');
MERGE INTO DMApplication (DMAPPLICATION_ID, DMAPPLICATION_NAME) VALUES (1, 'BSP');
-- views: compliance rules (RuleConstants: 5000 category, 200 parent rule with MAIN_RULE 1 dlp / 2 threat prevention /
-- 3 vulnerable and CRITICALITY 15/10/5, sub-rules typed by browser bits)
MERGE INTO ComplianceRules (RULE_ID, RULE_NAME, RULE_TYPE, PARENT_RULE_ID, MAIN_RULE, CRITICALITY) VALUES
 (1, 'Data leakage prevention', 5000, NULL, NULL, NULL), (2, 'Threat prevention', 5000, NULL, NULL, NULL), (3, 'Vulnerability', 5000, NULL, NULL, NULL),
 (4, 'No risky extensions', 200, 1, 1, 10), (5, 'Phishing filter enabled', 200, 2, 2, 15),
 (6, 'No unsigned plugins', 200, 3, 3, 10), (7, 'No out-of-date plugins', 200, 3, 3, 15),
 (41, 'No risky extensions', 15, 4, NULL, 10), (42, 'No risky extensions', 16, 4, NULL, 10),
 (51, 'Safe Browsing', 1, 5, NULL, 15), (52, 'SmartScreen filter', 2, 5, NULL, 15), (53, 'SmartScreen filter', 4, 5, NULL, 15),
 (54, 'Phishing protection', 8, 5, NULL, 15), (55, 'SmartScreen filter', 16, 5, NULL, 15),
 (61, 'No unsigned plugins', 15, 6, NULL, 10), (62, 'No unsigned plugins', 16, 6, NULL, 10),
 (71, 'No out-of-date plugins', 15, 7, NULL, 15), (72, 'No out-of-date plugins', 16, 7, NULL, 15);
