/*
 * Runs a form login as a per-instance state machine, with a shortcut when WebSphere already
 * reports a caller principal. The first request sends the client to the configured login page, by
 * redirect or by server-side forward, and then waits. A later request whose URI contains
 * j_security_check supplies j_username and j_password, which are kept together with that request
 * and response. getAuthenticationData adds those objects and the cookie options to the parent's
 * authentication data. A failed login sends the client to the error page with a message and goes
 * back to waiting for the form.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.websphere.security.auth.WSSubject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.ForwardUtils;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSphereFormBasedAuthenticator extends UsernamePasswordAuthenticator { 

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(WebSphereFormBasedAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	
	public static final String LOGIN_PAGE = "login-page";
	public static final String ERROR_PAGE = "error-page";
	public static final String USE_REDIRECT = "use-redirect";
	public static final String COOKIE_NAME = "cookie-name";
	public static final String COOKIE_DOMAIN = "cookie-domain";
	public static final String HTTPONLY_COOKIE = "httponly-cookie";
	
	private static final String J_SECURITY_CHECK = "j_security_check";
	private static final String J_USERNAME = "j_username";
	private static final String J_PASSWORD = "j_password";
	private String loginURL;
	private String errorURL;
	private boolean useRedirect;
	private String cookieName;
	private String cookieDomain;
	/**
	 * Kept as the raw option string and passed on unparsed in the authentication data.
	 */
	private String httpOnlyCookie;

	private enum Status {
		NOT_STARTED, FORWARDED_TO_LOGIN, RESPONSE_RECEIVED, ALREADY_AUTHENTICATED
	};
	
	private Status status = Status.NOT_STARTED;
	
	public static final String RESPONSE = "response";
	public static final String REQUEST = "request";
	
	/**
	 * Both are set when the form credentials arrive or when the caller is already authenticated,
	 * and stay null before that.
	 */
	private HttpServletResponse servletResponse;
	private HttpServletRequest servletRequest;

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		
		logger.entering("init");
		
		// The login page is mandatory; the error page falls back to the login page when absent.
		loginURL = getOption(LOGIN_PAGE, options, true);
		errorURL = getOption(ERROR_PAGE, options, false);
		if (errorURL == null) {
			errorURL = loginURL;
		}
		String defaultUserName = getOption("wl.auth.username.default", options, false); 
		if (defaultUserName != null) {
			// The error URL was copied before this point, so only the login page gets the
			// parameter: login.html with default alice becomes login.html?username=alice.
			loginURL += "?username=" + defaultUserName;
		}
		// Any value for the option, even "false", turns redirects on; only its absence keeps
		// server-side forwarding.
		useRedirect = getOption(USE_REDIRECT, options, false) != null;
		cookieName = getOption(COOKIE_NAME, options, false);
		cookieDomain = getOption(COOKIE_DOMAIN, options, false);
		httpOnlyCookie = getOption(HTTPONLY_COOKIE, options, false);
		
		logger.exiting("init");
	}

	/**
	 * Adds the stored request, response and cookie options to the map the parent builds, so they
	 * are null until processRequest has stored them.
	 */
	public Map<String, Object> getAuthenticationData(){
		Map<String, Object> authData = super.getAuthenticationData();
		authData.put(RESPONSE, servletResponse);
		authData.put(REQUEST, servletRequest);
		authData.put(COOKIE_NAME, cookieName);
		authData.put(COOKIE_DOMAIN, cookieDomain);
		authData.put(HTTPONLY_COOKIE, httpOnlyCookie);
		return authData;
	}
	
	/**
	 * Removes the option from the map and trims it. A mandatory option that is null or blank
	 * throws, while an optional one returns null when absent or an empty string when blank.
	 */
	protected String getOption(String name, Map<String, String> options,
			boolean isMandatory) throws MissingConfigurationOptionException {
		logger.entering("getOption");
		String res = options.remove(name);
		if (res != null){
			res = res.trim();
		}
		if (isMandatory && (res == null || res.isEmpty())) {
			logger.exiting("getOption");
			throw new MissingConfigurationOptionException(name);
		}
		logger.exiting("getOption");
		return res;
	}
	
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		logger.entering("processRequest");
		// Checked on every call before the switch, so a principal from global security overrides
		// whatever state the form flow had reached.
		if (WSSubject.getCallerPrincipal() != null) {
			status = Status.ALREADY_AUTHENTICATED;
			logger.debug("processRequest", "User is authenticated through global security");
		}		
		switch (status) {
		case NOT_STARTED:
			logger.debug("processRequest", "Processing not started");
			if (useRedirect) {
				response.sendRedirect(loginURL);
			} else {
				// The forwarded login page is sent with an expired Expires header; the redirect
				// branch does not set it.
				response.setHeader("Expires", "-1"); 
				ForwardUtils.forwardToUrl(loginURL, request, response);
			}
			// From here the next expected request is the form post to j_security_check.
			status = Status.FORWARDED_TO_LOGIN;
			logger.exiting("processRequest");
			return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);

		case FORWARDED_TO_LOGIN:
			logger.debug("processRequest", "Processing forwarded to login");
			// A plain substring test, so j_security_check anywhere in the URI counts.
			if (request.getRequestURI().indexOf(J_SECURITY_CHECK) != -1) {
				logger.debug("processRequest", "Processing extracting for security check");
				status = Status.RESPONSE_RECEIVED;
				userName = request.getParameter(J_USERNAME);
				password = request.getParameter(J_PASSWORD);
				servletResponse = response;
				servletRequest = request;
				logger.exiting("processRequest");
				return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
			} else {
				// Other requests while waiting for the form leave the status unchanged.
				logger.info("processRequest","logger.notRecognized");
				logger.debug("processRequest", "Processing request not recognized");
				logger.exiting("processRequest");
				return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);				
			}
		case ALREADY_AUTHENTICATED:
			servletResponse = response;
			servletRequest = request;
			// The user name comes from the WebSphere caller principal; the password is not set
			// here.
			userName = WSSubject.getCallerPrincipal();
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);

		// Reached only in RESPONSE_RECEIVED, since every other state has its own case.
		default:
			logger.exiting("processRequest");
			throw new IllegalStateException("The form authenticator doesn't expect any requests in state " + status);
		}
	}

	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.entering("processRequestAlreadyAuthenticated");
		logger.exiting("processRequestAlreadyAuthenticated");
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}
	
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request,
			HttpServletResponse response, String errorMessage)
			throws IOException, ServletException {

		logger.entering("processAuthenticationFailure");
		// send the client back to the error page
		response.setHeader("Expires", "-1");
		// Uses "&" when the error URL already has a query. For example, login.html with a null
		// message becomes login.html?errorMessage=Wrong+user+name+or+password. because URLEncoder
		// turns spaces into "+".
		String messageParam = (errorURL.indexOf("?") == -1 ? "?" : "&") + "errorMessage=" +
			URLEncoder.encode(errorMessage == null ? "Wrong user name or password." : errorMessage, "UTF-8");
		if (useRedirect) {
			response.sendRedirect(errorURL + messageParam);
		} else {
			ForwardUtils.forwardToUrl(errorURL + messageParam, request, response);
		}
		// Returns to waiting for the form, so the next j_security_check post is accepted again.
		status = Status.FORWARDED_TO_LOGIN;
		logger.exiting("processAuthenticationFailure");
		return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);

	}
	
	public HttpServletRequest getRequestToProceed(
			HttpServletRequest currentRequest,
			HttpServletResponse currentResponse, UserIdentity user)
			throws IOException {
		return null;
	}

	public boolean changeResponseOnSuccess(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		return false;
	}
	
}
