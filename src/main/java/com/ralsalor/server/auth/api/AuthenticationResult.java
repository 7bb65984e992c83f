package com.ralsalor.server.auth.api;

import com.ibm.json.java.JSONObject;

/**
 * The status an authenticator returns, with what a failure tells the client.
 */
public class AuthenticationResult {

	private final AuthenticationStatus status;
	private final JSONObject failureData;
	private final String errorMessage;

	private AuthenticationResult(AuthenticationStatus status, JSONObject failureData, String errorMessage) {
		this.status = status;
		this.failureData = failureData;
		this.errorMessage = errorMessage;
	}

	public static AuthenticationResult createFrom(AuthenticationStatus status) {
		return new AuthenticationResult(status, null, null);
	}

	public static AuthenticationResult createFailureResult(JSONObject failureData, String errorMessage) {
		return new AuthenticationResult(AuthenticationStatus.FAILURE, failureData, errorMessage);
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public JSONObject getFailureData() {
		return failureData;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
