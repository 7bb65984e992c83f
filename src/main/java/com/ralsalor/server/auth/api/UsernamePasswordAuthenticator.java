package com.ralsalor.server.auth.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authenticator that collects a user name and a password for a login module.
 */
public abstract class UsernamePasswordAuthenticator {

	public static final String USER_NAME = "user.name";
	public static final String USER_PASSWORD = "user.password";

	protected String userName;
	protected String password;

	/** Takes the options it knows out of the map. */
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
	}

	/** The credentials for the login module; the map is the caller's to change. */
	public Map<String, Object> getAuthenticationData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(USER_NAME, userName);
		data.put(USER_PASSWORD, password);
		return data;
	}

	public abstract AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response,
			boolean isAccessToProtectedResource) throws IOException, ServletException;

	public abstract AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException;

	public abstract AuthenticationResult processAuthenticationFailure(HttpServletRequest request,
			HttpServletResponse response, String errorMessage) throws IOException, ServletException;

	public abstract HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest,
			HttpServletResponse currentResponse, UserIdentity user) throws IOException;

	public abstract boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response)
			throws IOException;
}
