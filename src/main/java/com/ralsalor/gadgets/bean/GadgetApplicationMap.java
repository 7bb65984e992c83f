/*
 * Maps an environment and a version string to a gadget application. Environments that support
 * multiple versions need both keys for a lookup. For other environments the version is ignored and
 * the lookup goes by environment alone.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.lang.CompositeKeyMap;
import com.ralsalor.common.lang.Pair;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * A two keys map implementation for orginazing gadget applications. The two
 * keys are the enviornment and the version.
 * 
 */
public class GadgetApplicationMap extends
		CompositeKeyMap<Environment, String, GadgetApplication> {

	/**
	 * Scans every key and returns the first match on environment, or null if there is none. It
	 * throws for multi-version environments because several entries could match.
	 */
	public GadgetApplication get(Environment env) {
		if (env.isSupportMultipleVersion()) {
			throw new GadgetRuntimeException("The environment '" + env
					+ "' supports multiple versions, therefore you must"
					+ " request it with a version parameter.");
		}
		Set<Pair<Environment, String>> keySet = super.keySet();
		for (Pair<Environment, String> wrapper : keySet) {
			if (wrapper.getKey1().equals(env)) {
				return get(wrapper);
			}
		}
		return null;
	}

	@Override
	public GadgetApplication get(Environment env, String version) {
		// For a single-version environment the version argument is ignored, so get(env, "2.0")
		// returns the entry stored under (env, "1.0").
		if (!env.isSupportMultipleVersion()) {
			return get(env);
		}
		return super.get(env, version);
	}

	public Set<Environment> getEnvironments() {
		return key1Set();
	}

	@Override
	public Collection<GadgetApplication> values() {
		// Returns a new list, so callers can change it without touching the map.
		return new ArrayList<GadgetApplication>(super.values());
	}
}
