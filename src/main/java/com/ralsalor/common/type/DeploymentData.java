/*
 * Loads an application's deployment properties from a folder and exposes them through typed
 * getters. get reads the file, and saveACopy writes the same Properties to another folder.
 * getPropertiesHash turns their content into a checksum that does not depend on the order of the
 * file's lines. String getters return null for a missing key.
 */
package com.ralsalor.common.type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * An application's deployment descriptor: the properties file deployment.data, whose keys are
 * named as the getters below.
 */
public class DeploymentData {

	public static final String FILE_NAME = "deployment.data";

	private final Properties properties;

	private DeploymentData(Properties properties) {
		this.properties = properties;
	}

	/** Reads dir/deployment.data. */
	public static DeploymentData get(File dir) throws IOException {
		Properties properties = new Properties();
		// A missing file makes FileInputStream throw FileNotFoundException, an IOException, before
		// the try, so no stream is left to close.
		InputStream in = new FileInputStream(new File(dir, FILE_NAME));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new DeploymentData(properties);
	}

	/** Writes dir/deployment.data, making dir where needed. */
	public void saveACopy(File dir) throws IOException {
		// mkdirs runs only when dir is not already a folder; when a plain file has that path, it
		// fails and the IOException is thrown.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		OutputStream out = new FileOutputStream(new File(dir, FILE_NAME));
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}

	/** A CRC32 of the properties in key order: a non-negative number, so never holds a '-'. */
	public long getPropertiesHash() {
		CRC32 crc = new CRC32();
		// Sorting through a TreeMap makes the checksum depend only on content: the entries b=2 and
		// a=1 are fed as a=1\n then b=2\n, whatever order the file had.
		for (java.util.Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(properties).entrySet()) {
			crc.update((entry.getKey() + "=" + entry.getValue() + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return crc.getValue();
	}

	public String getApplicationId() {
		return properties.getProperty("applicationId");
	}

	/** The environment id, as {@link Environment#get(String)} takes it. */
	public String getEnvironment() {
		return properties.getProperty("environment");
	}

	public String getVersion() {
		return properties.getProperty("version");
	}

	public String getDisplayName() {
		return properties.getProperty("displayName");
	}

	public String getDescription() {
		return properties.getProperty("description");
	}

	public boolean isNativeApp() {
		return Boolean.parseBoolean(properties.getProperty("nativeApp"));
	}

	public String getAuthorName() {
		return properties.getProperty("authorName");
	}

	public String getAuthorEmail() {
		return properties.getProperty("authorEmail");
	}

	public String getMainFile() {
		return properties.getProperty("mainFile");
	}

	public int getHeight() {
		// A missing height or width reads as 0; a value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty("height", "0"));
	}

	public int getWidth() {
		return Integer.parseInt(properties.getProperty("width", "0"));
	}

	public String getSecurityTest() {
		return properties.getProperty("securityTest");
	}
}
