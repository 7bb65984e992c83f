package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Tile notification built through Builder. Fields are fixed once built; only the tile
 * properties that were set are sent, so the others keep their value on the device.
 */
public final class MPNSTileMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = -3262194711890125735L;

	private final String backgroundImage;
	private final Integer count;
	private final String title;
	private final String backBackgroundImage;
	private final String backTitle;
	private final String backContent;

	public static final class Builder extends MPNSMessage.Builder {
		private String backgroundImage;
		private Integer count;
		private String title;
		private String backBackgroundImage;
		private String backTitle;
		private String backContent;

		public Builder backgroundImage(final String value) {
			this.backgroundImage = value;
			return this;
		}

		public Builder count(final Integer value) {
			this.count = value;
			return this;
		}

		public Builder title(final String value) {
			this.title = value;
			return this;
		}

		public Builder backBackgroundImage(final String value) {
			this.backBackgroundImage = value;
			return this;
		}

		public Builder backTitle(final String value) {
			this.backTitle = value;
			return this;
		}

		public Builder backContent(final String value) {
			this.backContent = value;
			return this;
		}

		public MPNSTileMessage build() {
			return new MPNSTileMessage(this);
		}
	}

	private MPNSTileMessage(final Builder builder) {
		super(builder);

		this.backgroundImage = builder.backgroundImage;
		this.count = builder.count;
		this.title = builder.title;
		this.backBackgroundImage = builder.backBackgroundImage;
		this.backTitle = builder.backTitle;
		this.backContent = builder.backContent;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public byte[] toMessage() {
		StringBuilder sb = new StringBuilder().
				append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").
				append("<wp:Notification xmlns:wp=\"WPNotification\">").
				append("<wp:Tile>");

		// The elements keep the order of the tile schema; every value is escaped before it is
		// embedded.
		appendElement(sb, "BackgroundImage", backgroundImage);
		appendElement(sb, "Count", count == null ? null : count.toString());
		appendElement(sb, "Title", title);
		appendElement(sb, "BackBackgroundImage", backBackgroundImage);
		appendElement(sb, "BackTitle", backTitle);
		appendElement(sb, "BackContent", backContent);

		sb.append("</wp:Tile>");
		sb.append("</wp:Notification>");

		try {
			// UTF-8 matches the XML declaration.
			return sb.toString().getBytes("UTF-8");
		}
		catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// Appends <wp:name>value</wp:name>, or nothing when the value is null
	private static void appendElement(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append("<wp:").append(name).append(">").append(MPNSToastMessage.escapeXml(value)).append("</wp:").append(name).append(">");
		}
	}

}
