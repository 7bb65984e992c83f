package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * A Windows Phone push notification (MPNS): the channel uri it goes to and the application and
 * event source it is counted for. Subclasses give the body; fields are fixed once built.
 */
public abstract class MPNSMessage implements Serializable {

	private static final long serialVersionUID = 6431877912345096521L;

	private final String uri;
	private final String applicationId;
	private final String eventSourceId;

	/**
	 * Collects the fields common to every kind of message; each kind extends it with its own
	 * fields and a build() method.
	 */
	public abstract static class Builder {
		private String uri;
		private String applicationId;
		private String eventSourceId;

		public Builder uri(final String value) {
			this.uri = value;
			return this;
		}

		public Builder applicationId(final String value) {
			this.applicationId = value;
			return this;
		}

		public Builder eventSourceId(final String value) {
			this.eventSourceId = value;
			return this;
		}
	}

	protected MPNSMessage(final Builder builder) {
		this.uri = builder.uri;
		this.applicationId = builder.applicationId;
		this.eventSourceId = builder.eventSourceId;
	}

	/** The channel uri the notification is posted to. */
	public String uri() {
		return uri;
	}

	public String applicationId() {
		return applicationId;
	}

	public String eventSourceId() {
		return eventSourceId;
	}

	/** The body of the request sent to the channel. */
	public abstract byte[] toMessage();

	public abstract JSONObject toJson();

}
