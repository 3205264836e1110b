// Stand-in for the framework's file access API: the file operations the product calls.
package com.me.devicemanagement.framework.server.fileaccess;

public interface FileAccessAPI {

    boolean isFileExists(String path);

    void deleteFile(String path);

    void writeFile(String path, byte[] data) throws Exception;
}
