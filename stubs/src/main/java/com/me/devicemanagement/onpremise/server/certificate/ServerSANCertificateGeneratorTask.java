// Stand-in for the on-premise server-certificate task. Only unused code calls it; it records the call.
package com.me.devicemanagement.onpremise.server.certificate;

import java.util.Properties;
import java.util.logging.Logger;

public class ServerSANCertificateGeneratorTask {

    public void executeTask(Properties properties) {
        Logger.getLogger(ServerSANCertificateGeneratorTask.class.getName()).info("Server certificate task called with " + properties);
    }
}
