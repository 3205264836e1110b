// Stand-in for the security framework's authentication provider: by default a request is authenticated when the
// container has signed its user in. A product replaces it through the filter's init-param authentication-provider.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

    public boolean isAuthenticated(HttpServletRequest req, HttpServletResponse res) {
        return req.getUserPrincipal() != null;
    }
}
