/*
 * Holds two values that compare and hash by content, so a new pair finds an entry stored under an
 * equal one; null parts are allowed.
 */
package com.ralsalor.common.lang;

/**
 * Two values that together make a key.
 */
public class Pair<K1, K2> {

	private final K1 key1;
	private final K2 key2;

	public Pair(K1 key1, K2 key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	public K1 getKey1() {
		return key1;
	}

	public K2 getKey2() {
		return key2;
	}

	@Override
	public int hashCode() {
		// A null part counts as 0; parts hashing to 1 and 2 give 31 * 1 + 2 = 33.
		return 31 * (key1 == null ? 0 : key1.hashCode()) + (key2 == null ? 0 : key2.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (key1 == null ? other.key1 == null : key1.equals(other.key1))
				&& (key2 == null ? other.key2 == null : key2.equals(other.key2));
	}

	@Override
	public String toString() {
		return "(" + key1 + ", " + key2 + ")";
	}
}
