// Stand-in for the host framework's factory of its service APIs (file access, the signed-in user).
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider {

    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();


    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

}
