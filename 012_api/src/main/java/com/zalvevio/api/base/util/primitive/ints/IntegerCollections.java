package com.zalvevio.api.base.util.primitive.ints;

import java.util.Collection;

/**
 * Factory methods. The mutable ones always build new objects, while the immutable ones return the
 * shared empty instances for empty input.
 */
public final class IntegerCollections {
	private IntegerCollections() {
	}

	public static final IntegerSet EMPTY_SET = ImmutableIntegerSet.EMPTY;
	public static final IntegerList EMPTY_LIST= ImmutableIntegerList.EMPTY;

	public static IntegerSet mutableSetOf() {
		return new MutableIntegerSet();
	}
	public static IntegerSet mutableSetOf(final int value) {
		return new MutableIntegerSet(value);
	}
	/**
	 * A single int argument resolves to the int overload and no argument to the no-arg one, so
	 * this runs only for other argument counts or an explicit array.
	 */
	public static IntegerSet mutableSetOf(final int... values) {
		return new MutableIntegerSet(values);
	}
	public static IntegerSet mutableSetOf(final IntegerCollection c) {
		return new MutableIntegerSet(c);
	}
	public static IntegerSet mutableSetOf(final Collection<Integer> c) {
		return new MutableIntegerSet(c);
	}
	/**
	 * Every empty immutable set from this class is the same EMPTY_SET object.
	 */
	public static IntegerSet immutableSetOf() {
		return EMPTY_SET;
	}
	/**
	 * Always a new instance, unlike the empty case.
	 */
	public static IntegerSet immutableSetOf(final int value) {
		return new ImmutableIntegerSet(value);
	}
	public static IntegerSet immutableSetOf(final int... values) {
		if( values.length == 0 ) {
			return EMPTY_SET;
		}
		else {
			// Values are added one by one into a new set, so later changes to the array do not
			// affect it.
			return new ImmutableIntegerSet(values);
		}
	}
	public static IntegerSet immutableSetOf(final IntegerCollection c) {
		if( c.isEmpty() ) {
			return EMPTY_SET;
		}
		else {
			return new ImmutableIntegerSet(c);
		}
	}
	public static IntegerSet immutableSetOf(final Collection<Integer> c) {
		if( c.isEmpty() ) {
			return EMPTY_SET;
		}
		else {
			return new ImmutableIntegerSet(c);
		}
	}

	public static IntegerList mutableListOf() {
		return new MutableIntegerList();
	}
	public static IntegerList mutableListOf(final int value) {
		return new MutableIntegerList(value);
	}
	public static IntegerList mutableListOf(final int... values) {
		return new MutableIntegerList(values);
	}
	public static IntegerList mutableListOf(final Collection<Integer> c) {
		return new MutableIntegerList(c);
	}
	public static IntegerList mutableListOf(final IntegerCollection c) {
		return new MutableIntegerList(c);
	}
	public static IntegerList immutableListOf() {
		return EMPTY_LIST;
	}
	/**
	 * Get a new immutable list containing a single value
	 * @param value the value to put in the list
	 * @return a new immutable list containing the value
	 */
	public static IntegerList immutableListOf(final int value) {
		return new ImmutableIntegerList(value);
	}
	/**
	 * Get a new immutable list containing the specified values.
	 * <p>
	 * Subsequent changes to the values array will <b>not</b> affect the values of the list.
	 * <p>
	 * If you are absolutely certain that the values array will never change, then use the {@link IntegerCollections#immutableListWrapping(int[]) immutableListWrapping} method.
	 * @param values the values to put in the list
	 * @return a new immutable list containing the values
	 */
	public static IntegerList immutableListOf(final int... values) {
		if( values.length == 0 ) {
			return IntegerCollections.EMPTY_LIST;
		}
		else {
			// The true flag is the only difference from immutableListWrapping.
			return new ImmutableIntegerList(values, true);
		}
	}
	/**
	 * Get a read-only view of the specified integer array.
	 * <p>
	 * If, subsequently, any of the values of the array change, then the values will change in this list.
	 * @param values the array of values to wrap
	 * @return a new immutable view of the array
	 */
	public static IntegerList immutableListWrapping(final int[] values) {
		return new ImmutableIntegerList(values, false);
	}
	/**
	 * Empty input maps to the shared EMPTY_LIST, matching the set factories.
	 */
	public static IntegerList immutableListOf(final Collection<Integer> c) {
		if( c.isEmpty()) {
			return EMPTY_LIST;
		}
		else {
			return new ImmutableIntegerList(c);
		}
	}
	public static IntegerList immutableListOf(final IntegerCollection c) {
		if( c.isEmpty()) {
			return EMPTY_LIST;
		}
		else {
			return new ImmutableIntegerList(c);
		}
	}
}
