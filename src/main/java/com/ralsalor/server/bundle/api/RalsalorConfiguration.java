/*
 * Loads ralsalor.properties from the classpath into one shared instance when the class
 * initializes. Each lookup returns the system property of the same key when it is set, and
 * otherwise the value from the file.
 */
package com.ralsalor.server.bundle.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings: the classpath file ralsalor.properties, where a system property of the
 * same name overrides each setting.
 */
public class RalsalorConfiguration {

	public static final String SETTINGS_FILE = "ralsalor.properties";
	public static final String SERVER_VERSION = "server.version";

	/**
	 * Created in the static initializer, so a missing or unreadable file makes the first use of
	 * the class fail with ExceptionInInitializerError.
	 */
	private static final RalsalorConfiguration INSTANCE = new RalsalorConfiguration();

	private final Properties properties = new Properties();

	private RalsalorConfiguration() {
		InputStream in = RalsalorConfiguration.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
		if (in == null) {
			throw new IllegalStateException(SETTINGS_FILE + " not found on the classpath");
		}
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
		}
	}

	public static RalsalorConfiguration getInstance() {
		return INSTANCE;
	}

	public String getStringProperty(String key) {
		// Null when neither source has the key.
		return System.getProperty(key, properties.getProperty(key));
	}

	public String getServerVersion() {
		return getStringProperty(SERVER_VERSION);
	}
}
