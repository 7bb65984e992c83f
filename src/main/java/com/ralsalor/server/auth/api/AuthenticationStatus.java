package com.ralsalor.server.auth.api;

/**
 * What an authenticator made of a request.
 */
public enum AuthenticationStatus {
	/** The credentials are in {@link UsernamePasswordAuthenticator#getAuthenticationData()}. */
	SUCCESS,
	/** The authenticator does not handle this request. */
	REQUEST_NOT_RECOGNIZED,
	/** The authenticator wrote a response the client must answer. */
	CLIENT_INTERACTION_REQUIRED,
	/** Authentication failed; the result holds what the client is told. */
	FAILURE
}
