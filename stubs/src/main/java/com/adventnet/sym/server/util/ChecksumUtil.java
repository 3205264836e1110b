// Stand-in for the host framework's checksum store: the SHA-256 of a file kept in ChecksumValues under its
// download URL.
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChecksumUtil {

    private static final Logger LOGGER = Logger.getLogger(ChecksumUtil.class.getName());
    private static ChecksumUtil instance;

    public static synchronized ChecksumUtil getInstance() {
        if (instance == null) {
            instance = new ChecksumUtil();
        }
        return instance;
    }

    /**
     * Computes the file's checksum and stores it under checksumId (a new row when null). Returns the stored
     * row's data object, or an empty one when the file cannot be read.
     */
    public DataObject addOrUpdateCheckSumValues(Long checksumId, String filePath, String downloadUrl) throws Exception {
        File file = new File(filePath);
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "No file to checksum: {0}", filePath);
            return DataAccess.constructDataObject();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        DataObject dO = checksumId == null ? DataAccess.constructDataObject()
                : DataAccess.get("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL));
        Row row = dO.isEmpty() ? null : dO.getRow("ChecksumValues");
        if (row == null) {
            row = new Row("ChecksumValues");
            row.set("DOWNLOAD_URL", downloadUrl);
            row.set("CHECKSUM_VAL", hex.toString());
            dO.addRow(row);
        } else {
            row.set("DOWNLOAD_URL", downloadUrl);
            row.set("CHECKSUM_VAL", hex.toString());
            dO.updateRow(row);
        }
        return DataAccess.update(dO);
    }
}
