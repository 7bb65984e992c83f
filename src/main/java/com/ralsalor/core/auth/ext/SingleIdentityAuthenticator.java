/*
 * Authenticator that needs no client interaction. init takes a fixed user name and password from
 * the required username and password options, and every processRequest call reports success. Each
 * request is therefore accepted with the credentials stored in init. Already-authenticated
 * requests are not recognized, a failure returns a failure result with an empty JSON body, and
 * neither a replacement request nor a response change is produced.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SingleIdentityAuthenticator extends UsernamePasswordAuthenticator {

	private static final String PASSWORD_OPTION = "password";
	private static final String USERNAME_OPTION = "username";

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		
		// Both options are removed from the map and must be present; a missing one throws and
		// names that option. userName and password are inherited fields.
		userName = options.remove(USERNAME_OPTION);
		if (userName == null) {
			throw new MissingConfigurationOptionException(USERNAME_OPTION);
		}
		password = options.remove(PASSWORD_OPTION);
		if (password == null) {
			throw new MissingConfigurationOptionException(PASSWORD_OPTION);
		}
		
	}

	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource) throws IOException, ServletException {
		// Nothing is read from the request; the result depends only on the credentials stored by
		// init.
		return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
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

	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	public AuthenticationResult processAuthenticationFailure(
			HttpServletRequest request, HttpServletResponse response,
			String errorMessage) throws IOException, ServletException {
		// The failure result has an empty JSON object as its body and null as its second argument.
		return AuthenticationResult.createFailureResult(new JSONObject(), null);
	}
	
}
