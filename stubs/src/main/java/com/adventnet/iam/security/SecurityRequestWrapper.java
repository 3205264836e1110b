// Stand-in for the security framework's request wrapper: the request with the rule of its URL.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final ActionRule rule;

    public SecurityRequestWrapper(HttpServletRequest request, ActionRule rule) {
        super(request);
        this.rule = rule;
    }

    public ActionRule getURLActionRule() {
        return rule;
    }
}
