package com.me.bmp.server.filter;

import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BSPAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl{
	
    /**
     * Implemented to override authentication
     *
     * @param req
     * @param res
     * @return boolean value if authenticated
     */
	@Override
    public boolean isAuthenticated(HttpServletRequest req, HttpServletResponse res) {
        return true;
    }
	
}
