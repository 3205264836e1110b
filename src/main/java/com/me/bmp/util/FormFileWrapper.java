package com.me.bmp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file on disk seen as an uploaded form file. Each getInputStream call opens a fresh stream.
 */
public class FormFileWrapper {
    private final File file;

    public FormFileWrapper(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
