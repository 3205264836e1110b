// Stand-in for the host framework's distribution metadata: the client-data folders agents download from
// (<server.home>/client-data, with "global" and one "customer-<id>" folder per customer), the master meta
// parameters and repositories (stand-in tables DSMetaDataParams, DSMetaDataRepository), and the master meta file
// <customer folder>/master-meta.json that lists them.
package com.adventnet.sym.server.deploy;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCMetaDataUtil {

    public static final int DS_GLOBAL_DATA = 1;
    public static final int DS_CUSTOMER_WISE_DATA = 2;

    private static DCMetaDataUtil instance;

    public static synchronized DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getClientDataParentDir() {
        return new File(System.getProperty("server.home", "server-home"), "client-data").getAbsolutePath();
    }

    /** The global client-data folder, relative to the parent folder. */
    public String getClientDataDirRelative() {
        return "global";
    }

    public String getClientDataDirRelative(Long customerId) {
        return "customer-" + customerId;
    }

    public void addOrUpdateMasterMetaDataParam(String name, String value, Long customerId) throws SyMException {
        try {
            if (StandInSql.update("UPDATE DSMetaDataParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ? AND CUSTOMER_ID = ?", value, name, customerId) == 0) {
                StandInSql.update("INSERT INTO DSMetaDataParams (PARAM_NAME, PARAM_VALUE, CUSTOMER_ID) VALUES (?, ?, ?)", name, value, customerId);
            }
        } catch (RuntimeException ex) {
            throw new SyMException("Cannot store meta param " + name, ex);
        }
    }

    public void addOrUpdateMasterRepository(String repositoryName, String relativeDir, String fileName, int scope, Long customerId) throws SyMException {
        try {
            if (StandInSql.update("UPDATE DSMetaDataRepository SET REL_DIR = ?, FILE_NAME = ?, SCOPE = ? WHERE REPOSITORY_NAME = ? AND CUSTOMER_ID = ?", relativeDir, fileName, scope, repositoryName, customerId) == 0) {
                StandInSql.update("INSERT INTO DSMetaDataRepository (REPOSITORY_NAME, REL_DIR, FILE_NAME, SCOPE, CUSTOMER_ID) VALUES (?, ?, ?, ?, ?)", repositoryName, relativeDir, fileName, scope, customerId);
            }
        } catch (RuntimeException ex) {
            throw new SyMException("Cannot store meta repository " + repositoryName, ex);
        }
    }

    /** Writes the customer's master-meta.json: its params and its repositories. */
    public void generateMasterMetaData(Long customerId) throws SyMException {
        try {
            JSONObject params = new JSONObject();
            for (Object[] row : StandInSql.query("SELECT PARAM_NAME, PARAM_VALUE FROM DSMetaDataParams WHERE CUSTOMER_ID = ?", customerId)) {
                params.put((String) row[0], row[1]);
            }
            JSONArray repositories = new JSONArray();
            for (Object[] row : StandInSql.query("SELECT REPOSITORY_NAME, REL_DIR, FILE_NAME, SCOPE FROM DSMetaDataRepository WHERE CUSTOMER_ID = ?", customerId)) {
                repositories.put(new JSONObject().put("name", row[0]).put("path", row[1] + "/" + row[2]).put("scope", row[3]));
            }
            String file = getClientDataParentDir() + File.separator + getClientDataDirRelative(customerId) + File.separator + "master-meta.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(file, new JSONObject().put("params", params).put("repositories", repositories).toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            throw new SyMException("Cannot write the master meta data of customer " + customerId, ex);
        }
    }
}
