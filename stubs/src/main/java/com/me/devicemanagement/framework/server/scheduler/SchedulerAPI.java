// Stand-in for the framework's scheduler API: runs a task class on another thread now, and
// answers the customer of a stored schedule (the schedules themselves run in Scheduler).
package com.me.devicemanagement.framework.server.scheduler;

import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "bmp-task");
        thread.setDaemon(true);
        return thread;
    });

    /** taskInfo (taskName, schedulerTime, poolName) is only logged. */
    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps) {
        LOGGER.log(Level.INFO, "Running {0} asynchronously: {1}", new Object[]{className, taskInfo});
        POOL.submit(() -> runTask(className, taskProps));
    }

    /** Creates the task class by name and runs it on this thread; a failure is logged. */
    public static void runTask(String className, Properties taskProps) {
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(taskProps);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Task " + className + " failed", ex);
            throw new IllegalStateException(ex);
        }
    }

    /** The customer the named schedule was stored for, or null. */
    public Long getCustomerID(String scheduleName) {
        return Scheduler.getInstance().getCustomerID(scheduleName);
    }
}
