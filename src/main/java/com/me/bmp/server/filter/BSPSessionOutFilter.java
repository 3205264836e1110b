/*
 * Removes the idle timeout from the HTTP session of requests made with a valid self-client API key
 * that has a matching SSO session. doFilter looks for the key in the Authorization header, then
 * the auth_token parameter, then an Authorization cookie. It checks the key and the SSO id from
 * the cookies, and continues the chain in every case.
 */
package com.me.bmp.server.filter;

import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BSPSessionOutFilter implements Filter {

	/**
	 * Records go to the logger named after SecurityFilterExtnForBMP, not this class.
	 */
	private static Logger logger = Logger.getLogger(SecurityFilterExtnForBMP.class.getName());
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		String ssoid = BSPUtil.getInstance().getSSOId(((HttpServletRequest) servletRequest).getCookies());
		try {
			String apiKey = ((HttpServletRequest) servletRequest).getHeader("Authorization");
			if (apiKey == null) {
				apiKey = ((HttpServletRequest) servletRequest).getParameter("auth_token");
			}
			if(apiKey == null){
				apiKey = getAuthKeyFromCookie(((HttpServletRequest) servletRequest).getCookies()); 
			}
			if (apiKey != null) {
				JSONObject request = new JSONObject();
				request.put("API_KEY", apiKey);	
				JSONObject userDetails = APIKeyUtil.getNewInstance().getUserDetails(request);
				// The key lookup must report success and the key must be a self-client key before
				// the session is checked.
				if (userDetails.getString("status").equals("success") && SessionAPIHandler.getInstance().isAPIKeyForSelfClient(apiKey)) {
					request = new JSONObject();
					request.put("api_key", apiKey);
					// The session check pairs the key with the SSO id; with no SSO id the timeout
					// stays as it is.
					request.put("session_id",ssoid);
					// A valid self-client session never times out
					if(ssoid != null && SessionAPIHandler.getInstance().validateAPISessionKey(request))
					{
						((HttpServletRequest) servletRequest).getSession().setMaxInactiveInterval(-1);
					}
				}
			}
		} catch (Exception ex) {
			// Failures are only logged, so a failed key check never blocks the request.
			logger.log(Level.SEVERE, "Exception while validating api key", ex);
		}
		filterChain.doFilter(servletRequest,servletResponse);
	}

	@Override
	public void destroy() {
		
	}
	
	/**
	 * Returns the value of the first cookie named Authorization, or null when the array is null or
	 * holds no such cookie.
	 */
	private String getAuthKeyFromCookie(Cookie cookie[]){
		Cookie authorizationCookie=null;
		String val = null;
		if(cookie!=null)
		{
			for(int i=0;i<cookie.length;i++)
			{
				if("Authorization".equals(cookie[i].getName()))
				{
					authorizationCookie = cookie[i];
					break;
				}
			}
		}
		
		if (authorizationCookie != null){
			val = authorizationCookie.getValue();
		}
				
		return val;
	}

}
