/*
 * Identifies a client by a random UUID kept in a long-lived cookie and uses that UUID as the user
 * name, so no credentials are asked for. On the first processRequest call it looks for the named
 * cookie on the request. If the cookie is absent, it creates one and sends it either as a JSON
 * header for the JAVAMENATIVE gadget environment or as an ordinary cookie, then reports success.
 * The status field records which case happened, and any later processRequest call on the same
 * instance throws. The cookie name defaults to WL_PERSISTENT_COOKIE and init can replace it
 * through the cookie-name option.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PersistentCookieAuthenticator extends UsernamePasswordAuthenticator {

	/**
	 * Per-instance progress; only NOT_STARTED accepts a request, and both other states are final.
	 */
	private enum Status {NOT_STARTED, COOKIE_ADDED_TO_RESPONSE, COOKIE_FOUND_ON_REQUEST};
	
	public static final String REDIRECT_ACTION = "wl_cookie_check";
	public static final String COOKIE_NAME_OPTION = "cookie-name";
	
	private String cookieName = "WL_PERSISTENT_COOKIE";
	private Status status  = Status.NOT_STARTED;
	
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		
		// The option is removed from the map rather than read, and when it is absent the default
		// cookie name stays.
		String cookieNameOption = options.remove(COOKIE_NAME_OPTION);
		if (cookieNameOption != null){
			cookieName = cookieNameOption;
		}
	}

	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException {
		if (status == Status.NOT_STARTED){
			userName = getCookieValue(request);
			Environment env = null;
			if (userName == null) {
				try { 
					// Any failure while decoding leaves env null, which sends the new cookie
					// through the ordinary addCookie branch below.
					env = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request).getGadgetEnvironment();
				} catch (Exception e) {}
				Cookie persistentCookie = createCookie(request.getContextPath());
				// Native clients get the cookie as a header holding PersistentCookie's JSON form,
				// with name, value, maxAge 31536000 and the context path; all other clients get a
				// normal cookie.
				if (env == Environment.JAVAMENATIVE) {
					response.setHeader("WL_PERSISTENT_COOKIE_JSON", persistentCookie.toString());
				} else {
					response.addCookie(persistentCookie);
				}
				// The freshly generated UUID becomes the user name at once, so even the first
				// request authenticates as that id.
				userName =  persistentCookie.getValue();
				status = Status.COOKIE_ADDED_TO_RESPONSE;
			} else {
				status  = Status.COOKIE_FOUND_ON_REQUEST;
			}
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		} else {
			// A second request on the same instance ends up here whichever branch ran first.
			throw new IllegalStateException("PersistentCookieAuthenticator doesn't expect receiving requests when in state " + status);
		}

	}
	
	private Cookie createCookie(String contextPath){
		return PersistentCookie.createPersistentCookie(cookieName, contextPath);
	}

	public AuthenticationResult processRequestAlreadyAuthenticated(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}
	
	/**
	 * Returns the value of the first cookie whose name matches cookieName, or null when the
	 * request has no cookies or none of them match.
	 */
	private String getCookieValue(HttpServletRequest request){
		Cookie[] cookies = request.getCookies(); 
		if (cookies != null){
			for (Cookie cookie : cookies){
				if (cookie.getName().equals(cookieName)){
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public AuthenticationResult processAuthenticationFailure(
			HttpServletRequest request, HttpServletResponse response,
			String errorMessage) throws IOException {
		return AuthenticationResult.createFailureResult(new JSONObject(), null);
	}

	public HttpServletRequest getRequestToProceed(
			HttpServletRequest currentRequest,
			HttpServletResponse currentResponse, UserIdentity user)
			throws IOException {
		return null;
	}

	public boolean changeResponseOnSuccess(HttpServletRequest request,
			HttpServletResponse response) {
		return false;
	}
	
	private static class PersistentCookie extends Cookie {
		
		/**
		 * 60*60*24*365 = 31,536,000 seconds, one 365-day year.
		 */
		private static final int MAX_AGE = 60 * 60 * 24 * 365;
		
		private static PersistentCookie createPersistentCookie(String name, String path){
			// The value is a random UUID string, so each new cookie gets a fresh identity.
			String value = UUID.randomUUID().toString();
			PersistentCookie cookie = new PersistentCookie(name, value);
			cookie.setMaxAge(MAX_AGE);
			cookie.setPath(path);
			return cookie;
		}
		
		/**
		 * Builds the JSON text that processRequest sends as the header value for native clients.
		 */
		public String toString() {
			JSONObject json = new JSONObject();
			json.put("name", getName());
			json.put("value", getValue());
			json.put("maxAge", getMaxAge());
			json.put("path", getPath());
			return json.toString();
		}
		
		private PersistentCookie(String name, String value) {
			super(name, value);
		}
	}

}
