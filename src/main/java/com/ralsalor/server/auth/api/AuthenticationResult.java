package com.ralsalor.server.auth.api;

import com.ibm.json.java.JSONObject;

/**
 * The status an authenticator returns, with what a failure tells the client.
 */
public class AuthenticationResult {

	private final AuthenticationStatus status;
	private final JSONObject failureData;

	private AuthenticationResult(AuthenticationStatus status, JSONObject failureData) {
		this.status = status;
		this.failureData = failureData;
	}

	public static AuthenticationResult createFrom(AuthenticationStatus status) {
		return new AuthenticationResult(status, null);
	}

	/** A failure whose data the client is answered with; the error message is not kept, as nothing reads it. */
	public static AuthenticationResult createFailureResult(JSONObject failureData, String errorMessage) {
		return new AuthenticationResult(AuthenticationStatus.FAILURE, failureData);
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public JSONObject getFailureData() {
		return failureData;
	}
}
