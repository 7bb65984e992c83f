/*
 * A serializable record of a logged-in user, whose public fields can be read and changed by any
 * code that holds it.
 */
package com.ralsalor.server.auth.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A user as a login module identified it.
 */
public class UserIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are public and mutable, and the constructor stores the given set and map as
	 * they are.
	 */
	public String loginModule;
	public String name;
	public String password;
	public String displayName;
	public Set<String> roles;
	public Map<String, Object> attributes;

	public UserIdentity(String loginModule, String name, String password, String displayName,
			Set<String> roles, Map<String, Object> attributes) {
		this.loginModule = loginModule;
		this.name = name;
		this.password = password;
		this.displayName = displayName;
		this.roles = roles;
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Prints "name (loginModule)" and leaves out the password.
		return name + " (" + loginModule + ")";
	}
}
