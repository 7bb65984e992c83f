/*
 * Shared support for the database tests. start points the database.url and gadgets.resources.root
 * system properties at a named in-memory Derby database and a folder, then loads
 * applicationContext.xml. inTx runs an action in a transaction with REQUIRED propagation and
 * returns its result. descriptor, wlapp and zip build deployment descriptors and write application
 * archives into a folder.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the application context on an in-memory database and a resources folder, and makes
 * application archives.
 */
public class Apps {

	public static ClassPathXmlApplicationContext start(String database, File resourcesRoot) {
		// System properties are process-wide, so they must be set before the context is created.
		// Each distinct name gives Derby a separate in-memory database, and create=true creates it
		// on first connection.
		System.setProperty("database.url", "jdbc:derby:memory:" + database + ";create=true");
		System.setProperty("gadgets.resources.root", resourcesRoot.getPath());
		return new ClassPathXmlApplicationContext("applicationContext.xml");
	}

	public static <T> T inTx(PrivilegedAction<T> action) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, action);
	}

	/** deployment.data of a web application; the pairs replace or (with a null value) drop keys. */
	public static Properties descriptor(String appId, String env, String version, String... pairs) {
		// Starts with id, environment, version, display name, author and mainFile index.html. For
		// example, descriptor("shop", "android", "1.0", "mainFile", null) drops mainFile. An odd
		// number of pairs throws ArrayIndexOutOfBoundsException.
		Properties p = new Properties();
		p.setProperty("applicationId", appId);
		p.setProperty("environment", env);
		p.setProperty("version", version);
		p.setProperty("displayName", appId + " app");
		p.setProperty("authorName", "Ann");
		p.setProperty("authorEmail", "ann@example.com");
		p.setProperty("mainFile", "index.html");
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] == null) {
				p.remove(pairs[i]);
			} else {
				p.setProperty(pairs[i], pairs[i + 1]);
			}
		}
		return p;
	}

	/** A .wlapp holding the given folders (meta holds the descriptor, when given). */
	public static File wlapp(File dir, String name, Properties descriptor, String... folders) throws IOException {
		File file = new File(dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String folder : folders) {
			// Only meta with a descriptor gets meta/deployment.data. meta without a descriptor
			// gets other.txt, and each other folder gets an index.html holding <html/>.
			if (folder.equals("meta") && descriptor != null) {
				zip.putNextEntry(new ZipEntry("meta/deployment.data"));
				descriptor.store(zip, null);
			} else {
				zip.putNextEntry(new ZipEntry(folder + "/" + (folder.equals("meta") ? "other.txt" : "index.html")));
				zip.write("<html/>".getBytes("UTF-8"));
			}
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	public static File wlapp(File dir, String name, Properties descriptor) throws IOException {
		// Writes the folders meta, www and preview.
		return wlapp(dir, name, descriptor, "meta", "www", "preview");
	}

	/** A zip of the given files. */
	public static File zip(File dir, String name, File... files) throws IOException {
		File file = new File(dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (File f : files) {
			// Entries are named by file name alone, so the zip is flat.
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(org.apache.commons.io.FileUtils.readFileToByteArray(f));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}
}
