/*
 * Gathers static factories for char sets and lists. Mutable factories always build a new
 * MutableCharSet or MutableCharList. Immutable factories return the shared EMPTY_SET or EMPTY_LIST
 * for empty input and otherwise build an ImmutableCharSet or ImmutableCharList. Among list
 * factories only immutableListWrapping keeps the caller's array, while immutableListOf(char...)
 * works on a copy.
 */
package com.zalvevio.api.base.util.primitive.chars;

import java.util.Collection;

public final class CharCollections {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private CharCollections() {}

	// Constants
	public static final CharSet EMPTY_SET = ImmutableCharSet.EMPTY;
	public static final CharList EMPTY_LIST = ImmutableCharList.EMPTY;

	// Set mutable
	public static CharSet mutableSetOf() {
		return new MutableCharSet();
	}

	public static CharSet mutableSetOf(char value) {
		return new MutableCharSet(value);
	}

	public static CharSet mutableSetOf(char... values) {
		return new MutableCharSet(values);
	}

	public static CharSet mutableSetOf(CharCollection c) {
		return new MutableCharSet(c);
	}

	public static CharSet mutableSetOf(Collection<Character> c) {
		return new MutableCharSet(c);
	}

	// Set immutable
	public static CharSet immutableSetOf() {
		// Returns the same shared instance on every call instead of creating an empty set.
		return CharCollections.EMPTY_SET;
	}

	public static CharSet immutableSetOf(char value) {
		// One value is never empty, so no check against the shared empty set is needed.
		return new ImmutableCharSet(value);
	}

	public static CharSet immutableSetOf(char... values) {
		if (values.length == 0) {
			return CharCollections.EMPTY_SET;
		}
		return new ImmutableCharSet(values);
	}

	public static CharSet immutableSetOf(CharCollection c) {
		if (c.isEmpty()) {
			return CharCollections.EMPTY_SET;
		}
		return new ImmutableCharSet(c);
	}

	public static CharSet immutableSetOf(Collection<Character> c) {
		if (c.isEmpty()) {
			return CharCollections.EMPTY_SET;
		}
		return new ImmutableCharSet(c);
	}

	// List mutable
	public static CharList mutableListOf() {
		return new MutableCharList();
	}

	public static CharList mutableListOf(char value) {
		return new MutableCharList(value);
	}

	public static CharList mutableListOf(char... values) {
		return new MutableCharList(values);
	}

	public static CharList mutableListOf(Collection<Character> c) {
		return new MutableCharList(c);
	}

	public static CharList mutableListOf(CharCollection c) {
		return new MutableCharList(c);
	}

	// List immutable
	public static CharList immutableListOf() {
		return CharCollections.EMPTY_LIST;
	}

	public static CharList immutableListOf(char value) {
		return new ImmutableCharList(value);
	}

	public static CharList immutableListOf(char... values) {
		if (values.length == 0) {
			return CharCollections.EMPTY_LIST;
		}
		// The true flag makes the list clone values, so later changes to the caller's array are
		// not seen.
		return new ImmutableCharList(values, true);
	}

	/**
	 * Unlike {@link #immutableListOf(char...)}, this does not clone <code>values</code> but keeps it internally.
	 * The caller must not modify <code>values</code> afterwards.
	 *
	 * @param values
	 *            the internal values of the returned {@link CharList}
	 */
	public static CharList immutableListWrapping(final char[] values) {
		return new ImmutableCharList(values, false);
	}

	public static CharList immutableListOf(Collection<Character> c) {
		if (c.isEmpty()) {
			return CharCollections.EMPTY_LIST;
		}
		return new ImmutableCharList(c);
	}

	public static CharList immutableListOf(CharCollection c) {
		if (c.isEmpty()) {
			return CharCollections.EMPTY_LIST;
		}
		return new ImmutableCharList(c);
	}
}
