/*
 * A checked exception that names a missing or broken part of a deployable by a Code constant.
 */
package com.ralsalor.gadgets.bean;

/**
 * A deployable archive lacks what a deployment needs; the code tells what.
 */
public class InvalidDeployableException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Code {
		UNKNOWN, MISSING_META_FOLDER, MISSING_DEPLOYMENT_DATA_FILE, INVALID_DEPLOYMENT_DATA_FILE, MISSING_WWW_FOLDER, MISSING_PREVIEW_FOLDER
	}

	private final Code code;

	public InvalidDeployableException(Code code) {
		this(code, null);
	}

	public InvalidDeployableException(Code code, Throwable cause) {
		// The message holds the constant's name, as in "Invalid deployable: MISSING_WWW_FOLDER";
		// the cause may be null.
		super("Invalid deployable: " + code, cause);
		this.code = code;
	}

	public Code getCode() {
		return code;
	}
}
