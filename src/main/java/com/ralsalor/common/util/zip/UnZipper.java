/*
 * Extracts zip archives into a folder through one shared instance. The File overload opens the
 * archive, passes it to the stream overload and closes it. The stream overload walks the entries
 * in order, making folders for directory entries and copying each file entry's bytes to a file
 * under dir.
 */
package com.ralsalor.common.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class UnZipper {

	private static final UnZipper INSTANCE = new UnZipper();

	private UnZipper() {
	}

	public static UnZipper getInstance() {
		return INSTANCE;
	}

	public void unpack(File zipFile, File dir) throws IOException {
		InputStream in = new FileInputStream(zipFile);
		try {
			unpack(in, dir);
		} finally {
			in.close();
		}
	}

	/** Unpacks a zip stream into a folder; the stream is left open. */
	public void unpack(InputStream in, File dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			// Parent folders are made first because a file entry can come before its folder's
			// entry, or have none; an existing file is overwritten.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				IOUtils.copy(zip, out);
			} finally {
				out.close();
			}
		}
	}
}
