/*
 * Stores values under two keys by wrapping each pair of keys in a Pair that keys one HashMap. A
 * fresh Pair finds the stored entry because Pair compares by content, and a null part is a valid
 * key.
 */
package com.ralsalor.common.lang;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map keyed by a pair of keys.
 */
public class CompositeKeyMap<K1, K2, V> {

	private final Map<Pair<K1, K2>, V> map = new HashMap<Pair<K1, K2>, V>();

	public V put(K1 key1, K2 key2, V value) {
		return map.put(new Pair<K1, K2>(key1, key2), value);
	}

	public V get(K1 key1, K2 key2) {
		return map.get(new Pair<K1, K2>(key1, key2));
	}

	public V get(Pair<K1, K2> key) {
		return map.get(key);
	}

	public boolean containsKey(K1 key1, K2 key2) {
		return map.containsKey(new Pair<K1, K2>(key1, key2));
	}

	public V remove(K1 key1, K2 key2) {
		return map.remove(new Pair<K1, K2>(key1, key2));
	}

	public Set<Pair<K1, K2>> keySet() {
		return map.keySet();
	}

	public Collection<V> values() {
		return map.values();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** The first keys of all the entries. */
	public Set<K1> key1Set() {
		Set<K1> keys = new HashSet<K1>();
		// Builds a new set on each call, so changing it leaves the map alone; the keys (a, 1) and
		// (a, 2) give the one element a.
		for (Pair<K1, K2> key : map.keySet()) {
			keys.add(key.getKey1());
		}
		return keys;
	}
}
