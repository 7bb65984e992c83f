package com.ralsalor.gadgets.api;

import com.ralsalor.common.type.Environment;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what a client says of itself from its request: the request parameter "environment"
 * holds the id of the client's environment (for example javamenative).
 */
public class GadgetAPIRequestCoder {

	public static final String ENVIRONMENT_PARAMETER = "environment";

	public static class GadgetRequestInfo {
		private final Environment gadgetEnvironment;

		private GadgetRequestInfo(Environment gadgetEnvironment) {
			this.gadgetEnvironment = gadgetEnvironment;
		}

		public Environment getGadgetEnvironment() {
			return gadgetEnvironment;
		}
	}

	private GadgetAPIRequestCoder() {
	}

	/** Throws IllegalArgumentException when the request names no environment, or an unknown one. */
	public static GadgetRequestInfo decodeGadgetRequestInfo(HttpServletRequest request) {
		String environment = request.getParameter(ENVIRONMENT_PARAMETER);
		if (environment == null) {
			throw new IllegalArgumentException("The request carries no " + ENVIRONMENT_PARAMETER + " parameter");
		}
		return new GadgetRequestInfo(Environment.get(environment));
	}
}
