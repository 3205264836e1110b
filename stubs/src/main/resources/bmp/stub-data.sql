-- start: the admin user with its login and role
MERGE INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'admin');
MERGE INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', '-');
MERGE INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Administrator');
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (1, 1);
