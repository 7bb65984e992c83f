package com.ralsalor.server.auth.api;

/**
 * A plug-in's mandatory option is not configured.
 */
public class MissingConfigurationOptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingConfigurationOptionException(String optionName) {
		super("Missing configuration option: " + optionName);
	}
}
