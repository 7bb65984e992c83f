/*
 * Unchecked exception for failed application operations, with a message and an optional cause;
 * GadgetDeployException and GadgetInstumentedException extend it.
 */
package com.ralsalor.gadgets;

/**
 * An application ("gadget") operation failed.
 */
public class GadgetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GadgetRuntimeException(String message) {
		super(message);
	}

	public GadgetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
