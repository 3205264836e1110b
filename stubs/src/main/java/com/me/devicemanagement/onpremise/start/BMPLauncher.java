// Stand-in for the host that runs the product: opens the database (the data layer loads schema and data on its
// first connection), creates and starts the BrowserManager service and the task scheduler, and serves the web context /bmp from
// src/main/webapp on embedded Tomcat (port bmp.port, default 9020), signing users in by form through BMPCustomForm on
// the realm of the stand-in users, with single sign-on; /bmp/logout ends the session and goes back to the sign-in
// page. On shutdown it stops and destroys the service, then closes the database (a URL with DB_CLOSE_ON_EXIT=FALSE
// keeps H2's own exit hook from closing it before the stop's writes).
// Without a server.home setting it runs on target/server-home, a copy of the shipped server-home made on its first
// start, because the service rewrites conf templates there.
package com.me.devicemanagement.onpremise.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.me.bmp.server.catalina.authenticator.BMPCustomForm;
import com.me.bmp.server.service.BrowserManagerService;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class BMPLauncher {

    private static final Logger LOGGER = Logger.getLogger(BMPLauncher.class.getName());

    private final BrowserManagerService service = new BrowserManagerService();
    private Tomcat tomcat;

    public static void main(String[] args) throws Exception {
        BMPLauncher launcher = new BMPLauncher();
        launcher.start(Integer.getInteger("bmp.port", 9020), new File(System.getProperty("bmp.webapp", "src/main/webapp")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            launcher.stop();
            try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "Database close failed", ex);
            }
        }));
        launcher.tomcat.getServer().await();
    }

    /** Starts the service, then Tomcat; returns the port Tomcat listens on (0 picks a free one). */
    public int start(int port, File webapp) throws Exception {
        if (System.getProperty("server.home") == null) {
            File runHome = new File("target", "server-home");
            if (!runHome.exists()) {
                FileUtils.copyDirectory(new File("server-home"), runHome);
            }
            System.setProperty("server.home", runHome.getPath());
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            LOGGER.log(Level.INFO, "Database open: {0}", conn.getMetaData().getURL());
        }
        service.create(null);
        service.start();
        Scheduler.getInstance();
        LOGGER.info("BrowserManager service created and started");

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "bmp-tomcat-" + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("/bmp", webapp.getAbsolutePath());
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        context.setJarScanner(scanner);
        context.setParentClassLoader(BMPLauncher.class.getClassLoader());
        context.setRealm(new BMPUserRealm());
        context.getPipeline().addValve(new BMPCustomForm());
        Tomcat.addServlet(context, "logout", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                HttpSession session = req.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                resp.sendRedirect(req.getContextPath() + "/");
            }
        });
        context.addServletMappingDecoded("/logout", "logout");
        tomcat.getHost().getPipeline().addValve(new SingleSignOn());
        tomcat.start();
        int localPort = tomcat.getConnector().getLocalPort();
        LOGGER.log(Level.INFO, "Web context /bmp on port {0}", String.valueOf(localPort));
        return localPort;
    }

    public void stop() {
        try {
            service.stop();
            service.destroy();
            // Printed as well as logged: at JVM shutdown the log manager may already be closed.
            System.out.println("BrowserManager service stopped and destroyed");
            LOGGER.info("BrowserManager service stopped and destroyed");
        } catch (Exception ex) {
            System.out.println("BrowserManager service stop failed: " + ex);
            LOGGER.log(Level.SEVERE, "Service stop failed", ex);
        }
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Tomcat stop failed", ex);
        }
    }
}
