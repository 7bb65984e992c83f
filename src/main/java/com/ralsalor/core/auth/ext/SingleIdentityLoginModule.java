/*
 * Accepts exactly one user name and password pair, read from the console.username and
 * console.password properties of RalsalorConfiguration. The configuration is fetched lazily on the
 * first login and cached in conf, so these values are read once per instance. A successful login
 * stores the entered pair, and createIdentity then uses the name both as user id and display name.
 * logout and abort both call cleanup, while hashCode and equals compare the configured and entered
 * credentials after the parent's.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.Map;

public class SingleIdentityLoginModule extends UserNamePasswordLoginModule {

	private static final String USERNAME_PROPERTY = "console.username";
	private static final String PASSWORD_PROPERTY = "console.password";

	
	private String username;
	private String password;
	private String configuredUsername;
	private String configuredPassword;
	/**
	 * Being transient, conf is skipped by Java serialization, so a deserialized instance finds it
	 * null and reloads the configuration on its next login.
	 */
	private transient RalsalorConfiguration conf;

	public boolean login(Map<String, Object> authenticationData) {
		if (conf == null) {
			conf = RalsalorConfiguration.getInstance();
			configuredUsername = conf.getStringProperty(USERNAME_PROPERTY);
			configuredPassword = conf.getStringProperty(PASSWORD_PROPERTY);
			// A null or empty property stops the login with IllegalStateException instead of
			// comparing against it.
			if (configuredUsername == null || configuredUsername.length() == 0) {
				throw new IllegalStateException(
						"SingleIdentityLoginModule missing " + USERNAME_PROPERTY
								+ " paramater");
			}
			if (configuredPassword == null || configuredPassword.length() == 0) {
				throw new IllegalStateException(
						"SingleIdentityLoginModule missing " + PASSWORD_PROPERTY
								+ " paramater");
			}
		}
		// Values come from the "user.name" and "user.password" keys, and both must equal the
		// configured ones exactly, with case counting.
		String newUsername = (String) authenticationData.get("user.name");
		String newPassword = (String) authenticationData.get("user.password");
		if (newUsername.equals(configuredUsername)
				&& newPassword.equals(configuredPassword)) {
			username = newUsername;
			password = newPassword;
			return true;
		}
		// On a mismatch, username and password keep whatever a previous successful login stored.
		return false;
	}

	public void logout() {
		cleanup();
	}

	public void abort() {
		cleanup();
	}

	public UserIdentity createIdentity(String loginModule) {
		// The entered user name serves as both id and display name, and the password is passed on.
		return createUserIdentity(loginModule, username, password, username, null, null);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds each field in with the usual multiplier of 31, and a null field counts as 0; with
		// all four fields null the result is super.hashCode() times 31^4.
		int result = super.hashCode();
		result = prime
				* result
				+ ((configuredPassword == null) ? 0 : configuredPassword
						.hashCode());
		result = prime
				* result
				+ ((configuredUsername == null) ? 0 : configuredUsername
						.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's equality must hold before the class and the four credential fields are
		// compared, with two nulls counting as equal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleIdentityLoginModule other = (SingleIdentityLoginModule) obj;
		if (configuredPassword == null) {
			if (other.configuredPassword != null)
				return false;
		} else if (!configuredPassword.equals(other.configuredPassword))
			return false;
		if (configuredUsername == null) {
			if (other.configuredUsername != null)
				return false;
		} else if (!configuredUsername.equals(other.configuredUsername))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	

}
