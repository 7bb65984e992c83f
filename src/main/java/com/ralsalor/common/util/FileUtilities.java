package com.ralsalor.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public class FileUtilities {

	private FileUtilities() {
	}

	/** Makes a new folder in the system's temporary folder. */
	public static File createTemporaryDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/** Makes a new folder in the given parent folder. */
	public static File createTemporaryDirectory(String prefix, String suffix, File parent) throws IOException {
		File dir = File.createTempFile(prefix, suffix, parent);
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("Cannot create the temporary folder " + dir);
		}
		return dir;
	}

	/** Deletes a folder in a background thread. */
	public static void removeAsynchronously(final File dir) {
		Thread remover = new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.deleteQuietly(dir);
			}
		}, "remove " + dir.getName());
		remover.setDaemon(true);
		remover.start();
	}
}
