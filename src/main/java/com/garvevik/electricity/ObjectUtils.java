package com.garvevik.electricity;

/**
 * Object helpers.
 */
final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return true when both are null or a equals b
	 */
	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
