/*
 * Creates the keystore file under server.home, and its password, on demand. When the file or the
 * stored password is missing, a fresh random password is made and the JDK keytool is run to write
 * a new key pair. The password is saved only after keytool succeeds. All callers share one lazily
 * created instance.
 */
package com.me.bmp.server.javarulesmanager.keystore;

import com.me.bmp.server.util.BSPUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The keystore that signs the Java rules-manager deployment files: a PKCS12 file with a
 * self-signed key pair (alias "jrm"), made once with the JDK's keytool. Its password is kept in the
 * BSP parameter jrm_keystore_password.
 */
public class JRMKeyStoreHandler {

    private static final Logger LOGGER = Logger.getLogger("BMPServiceLogger");
    private static JRMKeyStoreHandler instance = null;

    public static synchronized JRMKeyStoreHandler getInstance() {
        if (instance == null) {
            instance = new JRMKeyStoreHandler();
        }
        return instance;
    }

    private File getKeyStoreFile() {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "BrowserManager" + File.separator + "jrm" + File.separator + "jrm-keystore.p12");
    }

    /**
     * Makes the keystore when it is missing (or its password was lost); failures are logged.
     */
    public void generateKeyStoreForJRM() {
        File keyStore = getKeyStoreFile();
        String password = BSPUtil.getBSPParameter("jrm_keystore_password");
        // Both the file and the saved password are needed; with either one missing, any old file
        // is deleted and both are made again, since the keystore cannot be opened without its
        // password.
        if (keyStore.exists() && password != null) {
            return;
        }
        try {
            keyStore.getParentFile().mkdirs();
            keyStore.delete();
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            // 128 random bits written in base 36 give a password of up to 25 characters.
            password = new java.math.BigInteger(1, random).toString(36);
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "jrm", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=Browser Management Java Rules", "-storetype", "PKCS12",
                    "-keystore", keyStore.getAbsolutePath(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            // Output is read to the end before waiting, so keytool cannot block on a full pipe;
            // error output is merged into it.
            String output = new String(process.getInputStream().readAllBytes());
            // A timeout, a nonzero exit or a missing file logs keytool's output and returns
            // without saving the password, so the next call tries again.
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0 || !keyStore.exists()) {
                LOGGER.log(Level.SEVERE, "keytool failed: {0}", output);
                return;
            }
            BSPUtil.addOrUpdateBSPParameter("jrm_keystore_password", password);
            LOGGER.log(Level.INFO, "JRM keystore created: {0}", keyStore);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the JRM keystore", ex);
        }
    }
}
