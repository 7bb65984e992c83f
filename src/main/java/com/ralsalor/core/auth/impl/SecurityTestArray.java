package com.ralsalor.core.auth.impl;

import java.util.List;

/**
 * A security test of the authentication configuration: the realms a client passes, in order.
 */
public class SecurityTestArray {

	private final String name;
	private final List<String> realms;

	public SecurityTestArray(String name, List<String> realms) {
		this.name = name;
		this.realms = realms;
	}
}
