// Stand-in for the host framework's file access API: plain local files.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.nio.file.Files;

public class FileAccessAPI {

    /** Writes or overwrites the file, creating its parent folders. */
    public void writeFile(String path, byte[] data) throws Exception {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), data);
    }

    public boolean deleteFile(String path) throws Exception {
        return new File(path).delete();
    }
}
