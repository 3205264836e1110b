// Stand-in for the host framework's API error table: code -> HTTP status and message template. The common codes
// ship in stubs (bmp/common-api-errors.xml); a module adds its own with parseAndAddErrorsFromXML. XML form:
// <api-errors><error code="..." http_status="400" description="text with {0} slots"/></api-errors>
package com.me.mdm.api.error;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APIErrorUtil {

    private static final Logger LOGGER = Logger.getLogger(APIErrorUtil.class.getName());
    private static APIErrorUtil instance;

    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> descriptions = new ConcurrentHashMap<>();

    public static synchronized APIErrorUtil getInstance() {
        if (instance == null) {
            instance = new APIErrorUtil();
            try (InputStream in = APIErrorUtil.class.getResourceAsStream("/bmp/common-api-errors.xml")) {
                if (in != null) {
                    instance.addErrors(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot load the common API errors", ex);
            }
        }
        return instance;
    }

    public void parseAndAddErrorsFromXML(File file) {
        try {
            addErrors(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
            LOGGER.log(Level.INFO, "API errors loaded from {0}", file);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot load API errors from " + file, ex);
        }
    }

    private void addErrors(Document doc) {
        NodeList errors = doc.getElementsByTagName("error");
        for (int i = 0; i < errors.getLength(); i++) {
            Element error = (Element) errors.item(i);
            String code = error.getAttribute("code");
            statuses.put(code, Integer.valueOf(error.getAttribute("http_status")));
            descriptions.put(code, error.getAttribute("description"));
        }
    }

    /** The HTTP status of the code; 500 for a code nobody defined. */
    public int getHttpStatusCode(String errorCode) {
        return statuses.getOrDefault(errorCode, 500);
    }

    /** The message key of the code: the code itself names its description. */
    public String getErrorI18nKey(String errorCode) {
        return errorCode;
    }

    public String getLocalizedErrorString(String i18nKey, Locale locale, Object[] args) {
        String template = descriptions.get(i18nKey);
        if (template == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : i18nKey;
        }
        return args == null || args.length == 0 ? template : MessageFormat.format(template, args);
    }
}
