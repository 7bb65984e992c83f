package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Raw notification built through Builder: its payload goes to the application as it is.
 */
public final class MPNSRawMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = 2817350943866410277L;

	private final String payload;

	public static final class Builder extends MPNSMessage.Builder {
		private String payload;

		public Builder payload(final String value) {
			this.payload = value;
			return this;
		}

		public MPNSRawMessage build() {
			return new MPNSRawMessage(this);
		}
	}

	private MPNSRawMessage(final Builder builder) {
		super(builder);

		this.payload = builder.payload;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public byte[] toMessage() {
		// Returns null when there is no payload, as the toast does when it has no text.
		if (payload == null) {
			return null;
		}
		try {
			return payload.getBytes("UTF-8");
		}
		catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
