package com.me.bmp.server.config;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that agents on managed computers post to. The subclasses read the agent's
 * JSON from a form parameter and answer it themselves; dispatching by HTTP method is the
 * HttpServlet's.
 */
public class BMPDeviceRequestServlet extends HttpServlet {
}
