// Stand-in for the host framework's solution (proxy-model integration) settings: the properties file
// <server.home>/conf/solutions/<solution name>.properties; no file means not integrated (empty settings).
package com.adventnet.sym.server.mesolutions.util;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SolutionUtil {

    private static SolutionUtil instance;

    public static synchronized SolutionUtil getInstance() {
        if (instance == null) {
            instance = new SolutionUtil();
        }
        return instance;
    }

    public Properties getServerSettings(String solutionName) throws SyMException {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "server-home"), "conf" + File.separator + "solutions" + File.separator + solutionName + ".properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ex) {
                throw new SyMException("Cannot read " + file, ex);
            }
        }
        return props;
    }
}
