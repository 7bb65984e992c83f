package com.ralsalor.gadgets;

import com.ralsalor.common.status.Status;

/**
 * A deployment failed; the status tells what happened.
 */
public class GadgetDeployException extends GadgetRuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public GadgetDeployException(Status status) {
		super(status.toString());
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
