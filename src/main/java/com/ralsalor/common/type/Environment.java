package com.ralsalor.common.type;

/**
 * The client environments an application is built for. Installed mobile environments keep several
 * versions of an application, web widgets one; native ones carry no web resources.
 */
public enum Environment {
	JAVAMENATIVE("javamenative", true, false),
	ANDROID("android", true, true),
	IPAD("ipad", true, true),
	IPHONE("iphone", true, true),
	BLACKBERRY("blackberry", true, true),
	WINDOWSPHONE8("windowsphone8", true, true),
	ANDROIDNATIVE("androidnative", true, false),
	IOSNATIVE("iosnative", true, false),
	IGOOGLE("igoogle", false, true),
	FACEBOOK("facebook", false, true);

	private final String id;
	private final boolean supportMultipleVersion;
	private final boolean supportWebResources;

	private Environment(String id, boolean supportMultipleVersion, boolean supportWebResources) {
		this.id = id;
		this.supportMultipleVersion = supportMultipleVersion;
		this.supportWebResources = supportWebResources;
	}

	public static Environment get(String id) {
		for (Environment environment : values()) {
			if (environment.id.equals(id)) {
				return environment;
			}
		}
		throw new IllegalArgumentException("Unknown environment: " + id);
	}

	public String getId() {
		return id;
	}

	public boolean isSupportMultipleVersion() {
		return supportMultipleVersion;
	}

	public boolean isSupportWebResources() {
		return supportWebResources;
	}
}
