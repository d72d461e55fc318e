/*
 * A null first argument never reaches equals, so it cannot throw there.
 */
package com.rennono.BatSounds;

/**
 * Null-safe equality: two nulls are equal.
 */
final class ValueComparer {
	private ValueComparer() {
	}

	static boolean areEqual(Object a, Object b) {
		return (a == null ? b == null : a.equals(b));
	}
}
