/*
 * Scopes each request to one customer when the product runs in MSP mode, and passes other requests
 * through untouched. doFilter reads the customer ID and rejects it unless it is missing on an
 * excluded URI or belongs to the logged-in user's customer list, records the outcome in
 * CustomerInfoThreadLocal, then continues the chain. isURIExcluded relies on the exclusion lists
 * that init loads, so init must run before any request. Rejections are caught here and written as
 * a JSON error response.
 */
package com.me.bmp.server.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.mdm.api.error.APIErrorUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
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

/**
 * Servlet Filter implementation class BSPMSPFilter
 */
public class BSPMSPFilter implements Filter{
	
	private static final String CUSTOMER_ID_HEADER = "X-Customer";
	/**
	 * These are static, so every instance shares them; init sets them from the exclude_get and
	 * exclude_post parameters.
	 */
	private static String excludeGetURI = null;
	private static String excludePostURI = null;
	
	Logger logger = Logger.getLogger(BSPMSPFilter.class.getName());
	public BSPMSPFilter() {
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		try {
			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			if(customerInfoUtil.isMSP()) {
				HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
				String customerIDStr = httpServletRequest.getHeader(CUSTOMER_ID_HEADER); // get the customer id from header
				// Matches a whole URI ending in ec, pdf, xlsx, csv or xls, such as
				// /reports/list.pdf; only for these, and only when the header is absent, the ID
				// may come from the X-Customer query parameter.
				String otherThanAPIRequest = "(.*.(ec|pdf|xlsx|csv|xls))";
				if(customerIDStr == null && Pattern.matches(otherThanAPIRequest, httpServletRequest.getRequestURI()))
					customerIDStr= httpServletRequest.getParameter("X-Customer");;
				// The strings null and All, in any case, and the empty string count as no
				// customer, so X-Customer: All is treated like a missing header.
				boolean isCustomerIdStrNull = (customerIDStr==null || customerIDStr.equalsIgnoreCase("null") || customerIDStr.isEmpty() || customerIDStr.equalsIgnoreCase("All")) ? true : false;
				
				// Without a customer, only URIs on the exclusion lists may continue; anything else
				// fails with BSP_COM0013.
				if(isCustomerIdStrNull && !isURIExcluded((HttpServletRequest) servletRequest)) {
					logger.log(Level.SEVERE, "Customer ID null for URL + " + httpServletRequest.getRequestURI());
					throw new APIHTTPException("BSP_COM0013");
				}if(!isCustomerIdStrNull){
					// The ID must appear among the customers of the user the auth layer reports;
					// otherwise the same BSP_COM0013 error is raised.
					Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
					List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
					boolean isAccessible = MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerIDStr,customerInfo);
					if(isAccessible){
						CustomerInfoThreadLocal.setSummaryPage(Boolean.FALSE.toString());
						CustomerInfoThreadLocal.setCustomerId(customerIDStr);
						CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.FALSE.toString());
						CustomerInfoThreadLocal.setIsClientCall(Boolean.TRUE.toString());
					}
					else{
						String logMessage ="*** Customer ID not accessible by user *** user_id: "+userId+" *** Customer ID: " + httpServletRequest.getHeader(CUSTOMER_ID_HEADER) +" Request URI : "+httpServletRequest.getRequestURI();
						logger.log(Level.INFO,logMessage);
						throw new APIHTTPException("BSP_COM0013");
					}
				}else if(isURIExcluded((HttpServletRequest) servletRequest)){
					CustomerInfoThreadLocal.setSummaryPage(Boolean.TRUE.toString());
					CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
					CustomerInfoThreadLocal.setIsClientCall(Boolean.TRUE.toString());
				}		
			}
			// Runs for non-MSP setups and for every request that passed the checks, after the
			// thread-local state is set.
			filterChain.doFilter(servletRequest, servletResponse);
		}catch (APIHTTPException ex) {
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			// The status is looked up from the error_code in the exception's JSON; the body is the
			// exception's string form, and the chain is not called.
			response.setStatus(APIErrorUtil.getInstance().getHttpStatusCode("" + ex.toJSONObject().get("error_code")));
			response.setHeader("Content-Type", "application/json;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			pout.print(ex.toString());
			pout.close();

		}catch (Exception ex) {
			logger.log(Level.SEVERE," *** Exception occurred in MSP Filter *** ", ex);
			throw ex;
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig) 
	 */
	public void init(FilterConfig filterConfig) throws ServletException {		
		excludeGetURI = filterConfig.getInitParameter("exclude_get");
		excludePostURI = filterConfig.getInitParameter("exclude_post");
	}
	
	
	private boolean isURIExcluded(HttpServletRequest servletRequest) 
	{
		// Only GET and POST can be excluded; any other method, or a null request path, returns
		// false.
		String requestMethod = servletRequest.getMethod();
		String lookupURI = SecurityUtil.getRequestPath(servletRequest);
		if(lookupURI !=null && requestMethod.equalsIgnoreCase("GET") && SecurityUtil.isMatches(excludeGetURI, lookupURI))
		{
			return true;
		}
		if(lookupURI !=null && requestMethod.equalsIgnoreCase("POST") && SecurityUtil.isMatches(excludePostURI, lookupURI))
		{
			return true;
		}
	    return false;
	}

}
