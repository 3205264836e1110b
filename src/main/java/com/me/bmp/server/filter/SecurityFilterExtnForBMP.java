/*
 * Authorises requests for export-style URIs and versioned bmp API paths by API key before they
 * reach the rest of the chain. doFilter takes the roles allowed by the URL's action rule. It
 * resolves the key to a user and the roles of the key's scopes, and admits the request if any
 * endpoint role is among them or the rule lists none. Self-client keys also need a valid SSO
 * session. A rejected request gets a 401 JSON body and an IAMSecurityException.
 */
package com.me.bmp.server.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyScopeUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;
import com.me.mdm.api.error.APIError;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SecurityFilterExtnForBMP implements Filter {
	
	private static Logger logger = Logger.getLogger(SecurityFilterExtnForBMP.class.getName());
    /**
     * Defaults to true; init replaces it with the authorisation parameter when present, and any
     * value other than true, ignoring case, turns the check off for all requests.
     */
    private String authorisationEnabled = Boolean.TRUE.toString();
    private static final String CUSTOMER_ID_HEADER = "X-Customer";
	public SecurityFilterExtnForBMP() {

	}

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String authorisationParam = filterConfig.getInitParameter("authorisation");
        if (authorisationParam != null) {
            authorisationEnabled = authorisationParam;
        }
    }

	@Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        boolean authorisedUser = false;
		String[] allowedRoles = null;
		SecurityRequestWrapper secureRequest = null;
        String ssoid = BSPUtil.getInstance().getSSOId(((HttpServletRequest) servletRequest).getCookies());
        String otherThanAPIRequest ="(.*.(ec|pdf|xlsx|csv|xls))";
        // Only these two URI shapes are cast to SecurityRequestWrapper to reach the action rule;
        // other URIs skip the check and go straight down the chain.
        if(Pattern.matches(otherThanAPIRequest,((HttpServletRequest) servletRequest).getRequestURI()))
		 {
        	secureRequest = (SecurityRequestWrapper) servletRequest;
		 }
        else if(Pattern.matches("^(/.*\\/api\\/v\\d+\\/bmp\\/.*$)", ((HttpServletRequest) servletRequest).getRequestURI()))
		 {
			 secureRequest = (SecurityRequestWrapper) servletRequest;
		 }
		String userName = null;
		Long userId     = -1L;
		Long loginId    = -1L;
		
      // Example: GET /app/api/v1/bmp/devices matches the API pattern, so with authorisation
      // enabled it must carry an accepted key.
      if ((secureRequest != null || Pattern.matches(otherThanAPIRequest,((HttpServletRequest) servletRequest).getRequestURI())) && authorisationEnabled.equalsIgnoreCase("true"))
      {
			ActionRule actionrule = null;
			if(secureRequest!=null)
			{
				actionrule = secureRequest.getURLActionRule();
				// A null role list from the rule means any valid key is accepted for this
				// endpoint.
				allowedRoles = actionrule.getRoles();
			}
			if(Pattern.matches("^(/.*\\/api\\/v\\d+\\/bmp\\/.*$)", ((HttpServletRequest)servletRequest).getRequestURI()) || Pattern.matches(otherThanAPIRequest,((HttpServletRequest) servletRequest).getRequestURI()))
			{
				try
				{
					// Unlike the session filter, no Authorization cookie is consulted here.
					String apiKey = ((HttpServletRequest) servletRequest).getHeader("Authorization");
					if(apiKey==null){
						apiKey = ((HttpServletRequest) servletRequest).getParameter("auth_token");
					}
					if (apiKey != null) {
						JSONObject request = new JSONObject();
						  APIKeyScopeUtil apiKeyScopeUtil = APIKeyScopeUtil.getNewInstance();
						request.put("API_KEY", apiKey);
						JSONObject userDetails = APIKeyUtil.getNewInstance().getUserDetails(request);
						if(!userDetails.getString("status").equals("success")){
							authorisedUser= false;
						}else{
							// The key's scope IDs are mapped to role IDs, and the endpoint's role
							// names are mapped to IDs, so that the two can be compared.
							List<Long> scopeIds =apiKeyScopeUtil.convertLongJSONArrayTOList(userDetails.getJSONArray("scope_ids"));
							userId = userDetails.getLong("USER_ID");
							loginId =  DMUserHandler.getLoginIdForUserId(userId);
							List<Long> scopeRoles = apiKeyScopeUtil.getRolesForScopes(scopeIds);
							if(allowedRoles != null)
							{
								List<Long> endpointRoles = DMUserHandler.getRoleIdsFromRoleName(Arrays.asList(allowedRoles));
								// The loop stops at the first endpoint role that the key's scopes
								// hold, so one shared role is enough; an empty endpoint role list
								// leaves the user unauthorised.
								for(Long role : endpointRoles)
								{
									if(authorisedUser)
									{
										break;
									}
									authorisedUser = scopeRoles.contains(role);
								}
							}
							else
							{
								authorisedUser = true;
							}
							if(authorisedUser){
								// On success the request runs as the key's user, whose name is
								// found through its login ID.
								ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(DMUserHandler.getUserName(loginId),"System",null,userId);
							}
						}
					}
					else
					{
						authorisedUser=false;
					}
					// Self-client keys additionally require a valid session
					if(SessionAPIHandler.getInstance().isAPIKeyForSelfClient(apiKey))
					{
						// This can withdraw an authorisation granted above: a missing SSO cookie,
						// or a session that does not validate for this key, rejects the request.
						JSONObject request = new JSONObject();
						request.put("api_key", apiKey);
						request.put("session_id",ssoid);
						if(ssoid == null || !SessionAPIHandler.getInstance().validateAPISessionKey(request))
						{
							authorisedUser = false;
						}
					}
				}catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception while validating api key", ex);
					// Any failure during the lookup counts as a rejection.
					authorisedUser = false;
				}
				if (!authorisedUser) {
					HttpServletResponse response = (HttpServletResponse) servletResponse;
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.setHeader("Content-Type", "application/json;charset=UTF-8");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					// The 401 body is the COM0013 API error as JSON.
					pout.print(new APIError("COM0013").toJSONObject().toString());
					pout.close();
				}
			}	
			else
			{
				if(allowedRoles != null)
				{
					try {
						for(String role : allowedRoles)
						{
							if(authorisedUser)
							{
								break;
							}
							authorisedUser = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains(role);
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception while getting roles : {0}", ex);
					}
				}
				else
				{
					authorisedUser = true;
				}
			}

         // A rejected request has already had its 401 body written; the exception still keeps the
         // rest of the chain from running.
         if (!authorisedUser) {
                throw new IAMSecurityException("UNAUTHORISED ENTRY FOR THE URL" + ((HttpServletRequest) servletRequest).getRequestURI());
         }
      }
      filterChain.doFilter(servletRequest, servletResponse);
    }

	

	@Override
    public void destroy() {
    }
	

}
