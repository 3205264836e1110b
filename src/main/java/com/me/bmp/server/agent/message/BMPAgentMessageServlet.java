/*
 * Accepts agent messages over HTTP POST, parses the zoho-inputstream parameter as JSON and lets
 * MessageHandler route it to a processor. The reply echoes the request JSON, which by then carries
 * the methodName key that MessageHandler added while choosing the processor. service sets a
 * permissive CORS header before dispatching.
 */
package com.me.bmp.server.agent.message;

import com.me.bmp.server.agent.BMPServerServlet;
import com.me.bmp.server.config.BMPDeviceRequestServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class BMPAgentMessageServlet extends BMPDeviceRequestServlet {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");
    Logger invLogger = Logger.getLogger("BMPInventoryLogger");

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        super.service(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject requestData;
        try {
            requestData = new JSONObject(request.getParameter("zoho-inputstream"));
            MessageHandler processMessage = new MessageHandler();
            processMessage.handleMessage(requestData);
            // requestData is serialised after handleMessage, so the echoed body includes keys
            // added during routing and processing.
            response.setBufferSize(requestData.toString().length());
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(requestData.toString());
        } catch (JSONException ex) {
            // Failures are logged under BMPServerServlet's class name. Malformed JSON gives 400
            // and any other exception gives 500, both with no body.
            Logger.getLogger(BMPServerServlet.class.getName()).log(Level.SEVERE, null, ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception ex) {
            Logger.getLogger(BMPServerServlet.class.getName()).log(Level.SEVERE, null, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
