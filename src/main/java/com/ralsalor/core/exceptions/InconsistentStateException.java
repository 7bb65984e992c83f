package com.ralsalor.core.exceptions;

/**
 * The server's state contradicts itself; the message key and arguments name the message of the
 * gadgets bundle that tells of it.
 */
public class InconsistentStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Object[] args;

	public InconsistentStateException(String message, Throwable cause) {
		this(message, cause, null);
	}

	public InconsistentStateException(String message, Throwable cause, String messageKey, Object... args) {
		super(message, cause);
		this.messageKey = messageKey;
		this.args = args;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArgs() {
		return args;
	}
}
