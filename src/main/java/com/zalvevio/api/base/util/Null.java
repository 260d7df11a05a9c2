package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null-safe helpers: checks, comparisons and defaults for values that may be null.
 */
public final class Null {

	private Null() {
	}

	/**
	 * @throws NullPointerException if any of the given objects is null.
	 */
	public static void check(Object... objects) {
		if (objects == null) throw new NullPointerException();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) throw new NullPointerException("Argument " + i + " is null");
		}
	}

	/**
	 * @return true if none of the given objects is null.
	 */
	public static boolean notNull(Object... objects) {
		if (objects == null) return false;
		for (Object o : objects) {
			if (o == null) return false;
		}
		return true;
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * Compares two values; null sorts before any non-null value and two nulls are equal.
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	/**
	 * @return value if it is not null, otherwise valueIfNull.
	 */
	public static <T> T cond(T value, T valueIfNull) {
		return value != null ? value : valueIfNull;
	}

	/**
	 * @return the string of o, or the empty string if o is null.
	 */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * @return the string of o, or valueIfNull if o is null.
	 */
	public static String asString(Object o, String valueIfNull) {
		return o == null ? valueIfNull : o.toString();
	}

	/**
	 * @return s, or the empty string if s is null.
	 */
	public static String valueOf(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return b, or false if b is null.
	 */
	public static boolean valueOf(Boolean b) {
		return b != null && b.booleanValue();
	}

	/**
	 * @return the byte read as unsigned (0..255), or null if b is null.
	 */
	public static Integer asUnsignedInteger(Byte b) {
		return b == null ? null : Integer.valueOf(b.byteValue() & 0xFF);
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(int[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(long[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(double[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(char[] a) {
		return a == null || a.length == 0;
	}

	public static int length(Collection<?> c) {
		return c == null ? 0 : c.size();
	}

	public static int length(byte[] a) {
		return a == null ? 0 : a.length;
	}

	public static int length(Object[] a) {
		return a == null ? 0 : a.length;
	}

	public static int length(CharSequence s) {
		return s == null ? 0 : s.length();
	}

	/**
	 * @return an empty list if t is null, otherwise a list holding t alone.
	 */
	public static <T> List<T> asList(T t) {
		return t == null ? Collections.<T>emptyList() : Collections.singletonList(t);
	}

	/**
	 * @return the first element, or null if the list is null or empty.
	 */
	public static <T> T firstFromList(List<T> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the first element in iteration order, or null if the collection is null or empty.
	 */
	public static <T> T firstFromCollection(Collection<T> c) {
		if (c == null) return null;
		Iterator<T> it = c.iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * @return the first element, or null if the array is null or empty.
	 */
	public static <T> T firstFromArray(T[] array) {
		return array == null || array.length == 0 ? null : array[0];
	}

	/**
	 * @return the element at index, or null if the list is null or index is outside it.
	 */
	public static <T> T listGet(List<T> list, int index) {
		return list == null || index < 0 || index >= list.size() ? null : list.get(index);
	}

}
