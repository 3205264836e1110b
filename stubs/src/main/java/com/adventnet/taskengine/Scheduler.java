package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the framework's task engine: the admin status of a scheduled task (Scheduled_Task
 * ADMIN_STATUS 3 = enabled, 4 = disabled).
 */
public class Scheduler {
    private static Scheduler instance;

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws SQLException {
        update("UPDATE Scheduled_Task SET ADMIN_STATUS = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?", adminStatus, scheduleId, taskId);
    }

    private void update(String sql, Object... values) throws SQLException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
