package com.ralsalor.common.util;

import com.ralsalor.common.type.Environment;

/**
 * The parts of a deployed application's folder name: its deployable name (see
 * {@link GeneralUtil#getDeployableName}), '-' and the deployable's hash.
 */
public class GadgetApplicationStrings {

	private final String gadgetUniqueId;
	private final String environment;
	private final String version;
	private final String hash;

	private GadgetApplicationStrings(String gadgetUniqueId, String environment, String version, String hash) {
		this.gadgetUniqueId = gadgetUniqueId;
		this.environment = environment;
		this.version = version;
		this.hash = hash;
	}

	/** The parts of a folder name, or null when it is not an application's folder. */
	public static GadgetApplicationStrings parse(String folderName) {
		int dash = folderName.lastIndexOf('-');
		if (dash <= 0 || dash == folderName.length() - 1) {
			return null;
		}
		String[] parts = folderName.substring(0, dash).split("\\.", 3);
		if (parts.length < 2 || parts[0].length() == 0) {
			return null;
		}
		try {
			Environment.get(parts[1]);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return new GadgetApplicationStrings(parts[0], parts[1], parts.length == 3 ? parts[2] : null,
				folderName.substring(dash + 1));
	}

	public String getGadgetUniqueId() {
		return gadgetUniqueId;
	}

	/** The environment id. */
	public String getEnvironment() {
		return environment;
	}

	/** The version, or null for an environment that keeps one version. */
	public String getVersion() {
		return version;
	}

	public String getHash() {
		return hash;
	}
}
