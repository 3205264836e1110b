// Stand-in for the framework's task engine: once a second it runs every stored schedule that is
// due. A schedule is a Schedule row (name, customer, REPEAT_INTERVAL in ms, 0 = once) linked to a
// TaskDetails row (CLASS_NAME, a SchedulerExecutionInterface) by ScheduledTaskDetails, and timed
// by its Scheduled_Task row (ADMIN_STATUS 3 = enabled, 4 = disabled; NEXT_EXEC_TIME; the last run's
// time and status). The task gets the properties scheduleName and, if set, customer_id.
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
    public static final int ENABLED = 3;
    public static final int DISABLED = 4;
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance;
    private final ScheduledExecutorService timer;

    private Scheduler() {
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "bmp-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::runDueTasks, 1, 1, TimeUnit.SECONDS);
    }

    /** The scheduler; the first call starts it. */
    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws SQLException {
        update("UPDATE Scheduled_Task SET ADMIN_STATUS = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?", adminStatus, scheduleId, taskId);
    }

    public Long getCustomerID(String scheduleName) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT CUSTOMER_ID FROM Schedule WHERE SCHEDULE_NAME = ?")) {
            ps.setString(1, scheduleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? (Long) rs.getObject(1, Long.class) : null;
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Cannot read schedule " + scheduleName, ex);
            return null;
        }
    }

    /** Runs, on this thread, every enabled task whose NEXT_EXEC_TIME has come. */
    public synchronized void runDueTasks() {
        long now = System.currentTimeMillis();
        List<Object[]> due = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT st.SCHEDULE_ID, st.TASK_ID, st.NEXT_EXEC_TIME, s.REPEAT_INTERVAL,"
                     + " s.SCHEDULE_NAME, s.CUSTOMER_ID, t.CLASS_NAME FROM Scheduled_Task st"
                     + " JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID JOIN TaskDetails t ON t.TASK_ID = st.TASK_ID"
                     + " WHERE st.ADMIN_STATUS = ? AND st.NEXT_EXEC_TIME <= ?")) {
            ps.setInt(1, ENABLED);
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    due.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getString(5), rs.getObject(6), rs.getString(7)});
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Cannot read due schedules", ex);
            return;
        }
        for (Object[] task : due) {
            long next = (Long) task[2];
            long interval = (Long) task[3];
            while (interval > 0 && next <= now) {
                next += interval;
            }
            Properties props = new Properties();
            props.put("scheduleName", task[4]);
            if (task[5] != null) {
                props.put("customer_id", ((Number) task[5]).longValue());
            }
            String status = "success";
            try {
                update("UPDATE Scheduled_Task SET NEXT_EXEC_TIME = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?", interval > 0 ? next : null, task[0], task[1]);
                SchedulerAPI.runTask((String) task[6], props);
            } catch (Exception ex) {
                status = "failed";
            }
            try {
                update("UPDATE Scheduled_Task SET LAST_EXEC_TIME = ?, LAST_EXEC_STATUS = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?", now, status, task[0], task[1]);
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Cannot record the run of " + task[4], ex);
            }
        }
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
