-- start: the admin user with its login and role
MERGE INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'admin');
MERGE INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', '-');
MERGE INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Administrator');
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (1, 1);
-- web domains (issue 12): the host's daily schedule of the history cleanup task, first run a day after the database is made
INSERT INTO Schedule (SCHEDULE_NAME, REPEAT_INTERVAL) VALUES ('BSPDownloadHistoryCleanTask', 86400000);
INSERT INTO TaskDetails (TASK_NAME, CLASS_NAME) VALUES ('BSPDownloadHistoryCleanTask', 'com.me.bmp.server.scheduler.task.cleanup.BSPDownloadHistoryCleanTask');
INSERT INTO ScheduledTaskDetails (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s, TaskDetails t
  WHERE s.SCHEDULE_NAME = 'BSPDownloadHistoryCleanTask' AND t.TASK_NAME = 'BSPDownloadHistoryCleanTask';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, NEXT_EXEC_TIME) SELECT st.SCHEDULE_ID, st.TASK_ID, 3,
  CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) + 86400000 FROM ScheduledTaskDetails st
  JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BSPDownloadHistoryCleanTask';
-- security (issue 7): the admin's password "admin" and a second role for read-only API scopes
MERGE INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (1, '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918');
MERGE INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'Read');
