// Stand-in for the framework's API factory: hands out the framework's service implementations (file access, the
// signed-in user).
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.onpremise.server.fileaccess.FileAccessImpl;

public class ApiFactoryProvider {

    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessImpl();
    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS_API;
    }

    private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER_API;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }
}
