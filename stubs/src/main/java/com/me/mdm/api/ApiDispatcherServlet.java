package com.me.mdm.api;

import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.mdm.api.error.APIError;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.http.HttpException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * Stand-in for the framework's REST API dispatcher, mapped to /api/v1/*. The routes file
 * bmp/api-routes.conf (main resources) maps path templates to ApiRequestHandler classes; a
 * {id} segment becomes resource_identifier.<previous segment less its last letter>_id. Query
 * parameters become msg_header.filters, the JSON body msg_body (top-level keys upper-cased).
 * The handler's "status" is the HTTP status and its "RESPONSE" the body; HttpException and
 * APIHTTPException become their status and error JSON. A call runs as the user the security filter
 * bound. POST /api/v1/files stores an upload (multipart "file" part, or the raw body named by
 * ?file_name=) and answers its file_id; it asks for an API key as the API calls do (401 COM0013).
 */
public class ApiDispatcherServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ApiDispatcherServlet.class.getName());
    private final List<String[]> routes = new ArrayList<>();
    private final Map<String, ApiRequestHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void init() throws ServletException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("bmp/api-routes.conf")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] parts = line.split("\\s*=\\s*", 2);
                    routes.add(new String[]{trimSlashes(parts[0]), parts[1]});
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw new ServletException("Cannot read bmp/api-routes.conf", ex);
        }
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = trimSlashes(req.getPathInfo() == null ? "" : req.getPathInfo());
        String method = req.getMethod();
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        try {
            if (path.equals("files") && method.equals("POST")) {
                upload(req, resp);
                return;
            }
            JSONObject ids = new JSONObject();
            String handlerClass = match(path.split("/"), ids);
            if (handlerClass == null) {
                writeError(resp, 404, "--", "No API at " + path);
                return;
            }
            byte[] raw = req.getInputStream().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? APIUtil.getNewInstance().wrapUserJSONToServerJSON(new JSONObject(text)) : new JSONObject();
            JSONObject filters = new JSONObject();
            req.getParameterMap().forEach((key, values) -> filters.put(key, values[0]));
            APIRequest apiRequest = new APIRequest(ids, filters, body, raw.length == 0 ? null : raw);
            ApiRequestHandler handler = handlers.computeIfAbsent(handlerClass, ApiDispatcherServlet::newHandler);
            Object result;
            switch (method) {
                case "GET": result = handler.doGet(apiRequest); break;
                case "POST": result = handler.doPost(apiRequest); break;
                case "PUT": result = handler.doPut(apiRequest); break;
                case "DELETE": result = handler.doDelete(apiRequest); break;
                default: throw new HttpException(405, "Method not allowed");
            }
            writeResult(resp, result);
        } catch (APIHTTPException ex) {
            resp.setStatus(ex.getHttpStatus());
            resp.getWriter().write(ex.toJSONObject().toString());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "API call " + method + " " + path + " failed", ex);
            writeError(resp, 500, "--", String.valueOf(ex.getMessage()));
        }
    }

    /** The handler class of the route that matches with the most literal segments, ids filled in. */
    private String match(String[] segments, JSONObject ids) {
        String best = null;
        int bestLiterals = -1;
        for (String[] route : routes) {
            String[] template = route[0].split("/");
            if (template.length != segments.length) {
                continue;
            }
            JSONObject found = new JSONObject();
            int literals = 0;
            boolean matches = true;
            for (int i = 0; i < template.length && matches; i++) {
                if (template[i].startsWith("{") && i > 0) {
                    String prev = template[i - 1];
                    found.put(prev.substring(0, prev.length() - 1) + "_id", value(segments[i]));
                } else if (template[i].equals(segments[i])) {
                    literals++;
                } else {
                    matches = false;
                }
            }
            if (matches && literals > bestLiterals) {
                best = route[1];
                bestLiterals = literals;
                ids.keySet().clear();
                found.keySet().forEach(key -> ids.put(key, found.get(key)));
            }
        }
        return best;
    }

    private static Object value(String segment) {
        try {
            return Long.valueOf(segment);
        } catch (NumberFormatException ex) {
            return segment;
        }
    }

    private static ApiRequestHandler newHandler(String className) {
        try {
            return (ApiRequestHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create API handler " + className, ex);
        }
    }

    private void writeResult(HttpServletResponse resp, Object result) throws IOException {
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
        int status = json.optInt("status", 200);
        resp.setStatus(status);
        Object response = json.opt("RESPONSE");
        if (response != null && status != 204) {
            resp.getWriter().write(response instanceof String ? JSONObject.quote((String) response) : response.toString());
        }
    }

    private void writeError(HttpServletResponse resp, int status, String code, String message) throws IOException {
        resp.setStatus(status);
        JSONObject error = new JSONObject();
        error.put("error_code", code);
        error.put("error_description", message);
        resp.getWriter().write(error.toString());
    }

    private void upload(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The route asks for the key the API calls need (SecurityFilterExtnForBMP): a valid key; a sign-in key with its session.
        String key = req.getHeader("Authorization");
        String sso = BSPUtil.getInstance().getSSOId(req.getCookies());
        if (!"success".equals(APIKeyUtil.getNewInstance().getUserDetails(new JSONObject().put("API_KEY", key)).getString("status"))
                || SessionAPIHandler.getInstance().isAPIKeyForSelfClient(key)
                && (sso == null || !SessionAPIHandler.getInstance().validateAPISessionKey(new JSONObject().put("api_key", key).put("session_id", sso)))) {
            resp.setStatus(401);
            resp.getWriter().write(new APIError("COM0013").toJSONObject().toString());
            return;
        }
        String name = req.getParameter("file_name");
        InputStream in;
        String contentType = req.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            Part part = req.getPart("file");
            name = part.getSubmittedFileName();
            in = part.getInputStream();
        } else {
            in = new ByteArrayInputStream(req.getInputStream().readAllBytes());
        }
        JSONObject reply = new JSONObject();
        reply.put("file_id", FileUploadManager.addFile(name == null ? "upload.csv" : name, in));
        reply.put("file_name", name);
        resp.setStatus(201);
        resp.getWriter().write(reply.toString());
    }
}
