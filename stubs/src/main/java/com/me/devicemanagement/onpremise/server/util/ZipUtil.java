// Stand-in for the on-premise 7-Zip wrapper: SevenZipCommand handles "e" (extract without
// paths) with java.util.zip: each entry matching the name (at any depth with "-r") is written
// to the "-o" folder under its base name, overwriting.
package com.me.devicemanagement.onpremise.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    private static final Logger LOGGER = Logger.getLogger(ZipUtil.class.getName());

    public void SevenZipCommand(String[] args, String message) {
        String outDir = null;
        String archive = null;
        String pattern = null;
        boolean recursive = false;
        for (int i = 2; i < args.length; i++) {
            String arg = args[i];
            if (arg == null || arg.equals("-aoa")) {
                continue;
            } else if (arg.startsWith("-o")) {
                outDir = arg.substring(2);
            } else if (arg.equals("-r")) {
                recursive = true;
            } else if (archive == null) {
                archive = arg;
            } else {
                pattern = arg.replace('\\', '/');
            }
        }
        LOGGER.log(Level.INFO, "{0}: {1} {2} from {3} to {4}", new Object[]{message, args[1], pattern, archive, outDir});
        if (!"e".equals(args[1]) || outDir == null || archive == null || pattern == null) {
            LOGGER.log(Level.WARNING, "Unsupported 7-Zip command");
            return;
        }
        // java.util.zip reads only zip archives, so a 7z or other archive throws here and is only
        // logged, unlike 7-Zip, which extracts many archive formats.
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // The name is compared literally, unlike 7-Zip, where * and ? in a name are
                // wildcards.
                boolean match = name.equals(pattern) || (recursive && name.endsWith("/" + pattern));
                if (entry.isDirectory() || !match) {
                    continue;
                }
                File dest = new File(outDir, name.substring(name.lastIndexOf('/') + 1));
                dest.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Extraction failed: " + archive, ex);
        }
    }
}
