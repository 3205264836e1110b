// Stand-in for the on-premise file access implementation: plain files on the local disk.
package com.me.devicemanagement.onpremise.server.fileaccess;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileAccessImpl implements FileAccessAPI {

    public InputStream getInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    public InputStream readFile(String path) throws IOException {
        return getInputStream(path);
    }

    public void writeFile(String path, InputStream in) throws IOException {
        createParent(path);
        Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void writeFile(String path, byte[] data) throws IOException {
        createParent(path);
        Files.write(new File(path).toPath(), data);
    }

    @Override
    public boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    @Override
    public void deleteFile(String path) {
        new File(path).delete();
    }

    private static void createParent(String path) {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
