/*
 * Wraps a java.util.logging Logger named after a class and resolves info, warning and error
 * messages through the resource bundle chosen by a MessagesBundles constant. Those calls pass a
 * bundle key and its arguments to the private log method, which formats them with Formatter only
 * when the level is enabled. Debug, entering, exiting and the NoExternalization methods log their
 * text as given. Every record names the logger itself as the source class and the caller's method
 * name.
 */
package com.ralsalor.common.log;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger over java.util.logging whose info, warn and error messages are keys of a message bundle.
 */
public class RalsalorLogger {

	public enum MessagesBundles {
		CORE("com.ralsalor.common.log.core");

		private final String baseName;

		private MessagesBundles(String baseName) {
			this.baseName = baseName;
		}
	}

	/** Formats a message key of the bundle with its arguments. */
	public static class Formatter {
		private final ResourceBundle bundle;

		private Formatter(ResourceBundle bundle) {
			this.bundle = bundle;
		}

		public String format(String key, Object... args) {
			// A key missing from the bundle is used as the pattern itself, so an unknown key still
			// logs, with its {0}-style placeholders filled from args.
			String pattern = bundle.containsKey(key) ? bundle.getString(key) : key;
			return MessageFormat.format(pattern, args);
		}
	}

	protected final Logger logger;
	private final Formatter formatter;

	public RalsalorLogger(Class<?> clazz, MessagesBundles bundle) {
		this.logger = Logger.getLogger(clazz.getName());
		// ResourceBundle.getBundle throws MissingResourceException when the base name has no
		// bundle, so construction fails then.
		this.formatter = new Formatter(ResourceBundle.getBundle(bundle.baseName));
	}

	public Formatter getFormatter() {
		return formatter;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void entering(String method) {
		logger.logp(Level.FINER, logger.getName(), method, "ENTRY");
	}

	public void exiting(String method) {
		logger.logp(Level.FINER, logger.getName(), method, "RETURN");
	}

	public void debug(String method, String text) {
		debug(null, method, text);
	}

	public void debug(Throwable t, String method, String text) {
		logger.logp(Level.FINE, logger.getName(), method, text, t);
	}

	public void info(String method, String key, Object... args) {
		log(Level.INFO, null, method, key, args);
	}

	public void warn(String method, String key, Object... args) {
		log(Level.WARNING, null, method, key, args);
	}

	public void error(String method, String key, Object... args) {
		log(Level.SEVERE, null, method, key, args);
	}

	public void error(Throwable t, String method, String key, Object... args) {
		log(Level.SEVERE, t, method, key, args);
	}

	public void infoNoExternalization(String method, String text) {
		logger.logp(Level.INFO, logger.getName(), method, text);
	}

	public void errorNoExternalization(String method, String text) {
		logger.logp(Level.SEVERE, logger.getName(), method, text);
	}

	private void log(Level level, Throwable t, String method, String key, Object[] args) {
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), method, formatter.format(key, args), t);
		}
	}
}
