// Stand-in for the framework's file upload store: each uploaded file is kept under
// server.home/api_temp_uploads/<file id>/<its own name> (so its extension stays), and the id is
// what API bodies pass on (e.g. CSV_FILE_ID).
package com.me.mdm.files.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class FileUploadManager {
    private static final AtomicLong LAST_ID = new AtomicLong();

    private static File uploadDir() {
        return new File(System.getProperty("server.home", "server-home"), "api_temp_uploads");
    }

    /** Stores the stream under a new id and returns the id. */
    public static Long addFile(String fileName, InputStream in) throws IOException {
        long id = LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        File dir = new File(uploadDir(), String.valueOf(id));
        dir.mkdirs();
        Files.copy(in, new File(dir, new File(fileName).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return id;
    }

    /** Path of the uploaded file with this id, or null if there is none. */
    public static String getFilePath(Long fileId) {
        File[] files = new File(uploadDir(), String.valueOf(fileId)).listFiles();
        return files == null || files.length == 0 ? null : files[0].getAbsolutePath();
    }
}
