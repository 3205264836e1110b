// Stand-in for the security framework's URL helpers.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /** The request's path inside its web context. */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        return uri == null ? null : uri.substring(request.getContextPath().length());
    }

    /** Whether the whole path matches the regular expression; a null pattern matches nothing. */
    public static boolean isMatches(String pattern, String path) {
        return pattern != null && path != null && Pattern.matches(pattern, path);
    }
}
