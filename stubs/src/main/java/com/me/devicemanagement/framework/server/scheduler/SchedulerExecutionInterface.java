// Stand-in for the framework's scheduler task contract: the scheduler creates the task class by
// name and calls executeTask with the task's properties.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties props);
}
