package com.ralsalor.common.util;

import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.type.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeneralUtil {

	public static final String DEPLOYABLE_EXTENSION = ".wlapp";

	private GeneralUtil() {
	}

	public static <A, B> List<B> map(Collection<A> collection, MapRunnable<A, B> runnable) {
		List<B> result = new ArrayList<B>(collection.size());
		for (A a : collection) {
			result.add(runnable.run(a));
		}
		return result;
	}

	/** The innermost cause of a throwable. */
	public static Throwable getRealCause(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

	/**
	 * The name of an application's deployable: application id, environment id and, when given,
	 * the version, joined by '.', for example myApp.android.1.0; the file name adds .wlapp.
	 */
	public static String getDeployableName(String appId, Environment environment, String version, boolean withExtension) {
		StringBuilder name = new StringBuilder(appId).append('.').append(environment.getId());
		if (version != null) {
			name.append('.').append(version);
		}
		if (withExtension) {
			name.append(DEPLOYABLE_EXTENSION);
		}
		return name.toString();
	}
}
