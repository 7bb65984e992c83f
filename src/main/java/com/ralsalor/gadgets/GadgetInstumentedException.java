package com.ralsalor.gadgets;

/**
 * A gadget operation failed; the message key of {@link com.ralsalor.gadgets.utils.GadgetsMessages}
 * and its arguments tell the user why.
 */
public class GadgetInstumentedException extends GadgetRuntimeException {

	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Object[] args;

	public GadgetInstumentedException(String message, Throwable cause, String messageKey, Object... args) {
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
