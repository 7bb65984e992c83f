package com.ralsalor.common.log;

/**
 * The logger of the server's classes.
 */
public class RalsalorServerLogger extends RalsalorLogger {

	public RalsalorServerLogger(Class<?> clazz, MessagesBundles bundle) {
		super(clazz, bundle);
	}
}
