package com.ralsalor.server.auth.api;

import java.util.Map;
import java.util.Set;

/**
 * A login module that checks the user name and password an authenticator collected.
 */
public abstract class UserNamePasswordLoginModule {

	/** Takes the options it knows out of the map. */
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
	}

	protected String getUserName(Map<String, Object> authenticationData) {
		return (String) authenticationData.get(UsernamePasswordAuthenticator.USER_NAME);
	}

	protected String getPassword(Map<String, Object> authenticationData) {
		return (String) authenticationData.get(UsernamePasswordAuthenticator.USER_PASSWORD);
	}

	protected boolean validatePassword(String enteredPassword, String expectedPassword) {
		return enteredPassword != null && enteredPassword.equals(expectedPassword);
	}

	protected UserIdentity createUserIdentity(String loginModule, String name, String password, String displayName,
			Set<String> roles, Map<String, Object> attributes) {
		return new UserIdentity(loginModule, name, password, displayName, roles, attributes);
	}

	/** Forgets the login; the base class keeps no login state of its own. */
	protected void cleanup() {
	}

	public abstract boolean login(Map<String, Object> authenticationData);

	public abstract void logout();

	public abstract void abort();

	public abstract UserIdentity createIdentity(String loginModule);
}
