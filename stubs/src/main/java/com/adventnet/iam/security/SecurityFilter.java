// Stand-in for the security framework's request filter, ahead of the product's filters: it wraps every request in a
// SecurityRequestWrapper carrying the ActionRule of its URL (the first matching line of the rules file named by the
// init-param rules-file: "<path regex> = <role>,<role>"; a URL without a line gets a rule without roles), asks the
// authentication provider (init-param authentication-provider) about URLs that have a line, and binds the container's
// signed-in user to the thread for the request; when the request ends it clears the thread's user and customer.
package com.adventnet.iam.security;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
    private final Map<String, String[]> rules = new LinkedHashMap<>();
    private ZSecAuthenticationProviderImpl provider = new ZSecAuthenticationProviderImpl();

    @Override
    public void init(FilterConfig config) throws ServletException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream(config.getInitParameter("rules-file")), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.lastIndexOf('=');
                if (!line.trim().startsWith("#") && eq > 0) {
                    rules.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().split("\\s*,\\s*"));
                }
            }
            String providerClass = config.getInitParameter("authentication-provider");
            if (providerClass != null) {
                provider = (ZSecAuthenticationProviderImpl) Class.forName(providerClass).getDeclaredConstructor().newInstance();
            }
        } catch (Exception ex) {
            throw new ServletException("Cannot read the security rules", ex);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String path = SecurityUtil.getRequestPath(req);
        String[] roles = null;
        boolean ruled = false;
        for (Map.Entry<String, String[]> rule : rules.entrySet()) {
            if (SecurityUtil.isMatches(rule.getKey(), path)) {
                roles = rule.getValue();
                ruled = true;
                break;
            }
        }
        if (ruled && !provider.isAuthenticated(req, (HttpServletResponse) response)) {
            ((HttpServletResponse) response).sendError(401);
            return;
        }
        AuthUtilAccessAPI auth = ApiFactoryProvider.getAuthUtilAccessAPI();
        if (req.getUserPrincipal() != null) {
            String name = req.getUserPrincipal().getName();
            auth.setUserCredential(name, "-", null, DMUserHandler.getUserIDForLoginName(name));
        }
        try {
            chain.doFilter(new SecurityRequestWrapper(req, new ActionRule(roles)), response);
        } catch (IAMSecurityException ex) {
            LOGGER.log(Level.INFO, "Refused: {0}", ex.getMessage());
            if (!response.isCommitted()) {
                ((HttpServletResponse) response).sendError(403);
            }
        } finally {
            auth.clearUserCredential();
            CustomerInfoThreadLocal.setCustomerId(null);
            CustomerInfoThreadLocal.setSkipCustomerFilter(null);
            CustomerInfoThreadLocal.setSummaryPage(null);
        }
    }

    @Override
    public void destroy() {
    }
}
