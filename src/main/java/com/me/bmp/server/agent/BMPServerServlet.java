/*
 * Receives agent command requests over HTTP POST, passes the parsed JSON to
 * BMPCommandRequestHandler and writes its JSON result back as the response. The request body
 * arrives in the form parameter zoho-inputstream. BMPOneLineLogger records both the incoming
 * request and the outgoing result. service adds a permissive CORS header and then lets the
 * superclass dispatch to doPost.
 */
package com.me.bmp.server.agent;

import com.me.bmp.agent.handlers.BMPCommandRequestHandler;
import com.me.bmp.server.config.BMPDeviceRequestServlet;
import com.me.bmp.server.logger.BMPOneLineLogger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class BMPServerServlet extends BMPDeviceRequestServlet {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");
    Logger invLogger = Logger.getLogger("BMPInventoryLogger");

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set before dispatch, so the header is added whichever handler method runs.
        response.setHeader("Access-Control-Allow-Origin", "*");
        super.service(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String resultjson;
        JSONObject requestData;
        try {
            // Malformed JSON in the parameter throws JSONException, which ends in a 400 with no
            // body.
            requestData = new JSONObject(request.getParameter("zoho-inputstream"));
            BMPOneLineLogger.getInstance().addAgentCommandRequestLog(requestData);
            BMPCommandRequestHandler processHandler = new BMPCommandRequestHandler();
            resultjson = processHandler.processRequest(requestData);
            response.setBufferSize(resultjson.length());
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(resultjson);
            BMPOneLineLogger.getInstance().addAgentCommandResponseLog(new JSONObject(resultjson));
        } catch (JSONException ex) {
            // A failure is logged and answered with an error status and no body.
            logger.log(Level.SEVERE, "json exception in the command received", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception ex) {
            // Any other exception ends in a 500, including a null result from the handler, which
            // fails at resultjson.length().
            logger.log(Level.SEVERE, "exception in the command received", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}
