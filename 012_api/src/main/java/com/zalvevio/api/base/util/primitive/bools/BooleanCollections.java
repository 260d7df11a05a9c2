package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Collection;

/**
 * Static constructors for {@link BooleanCollection}s.
 * The class also delegates to the corresponding immutable constructors.
 * <p>
 * Immutable collections perform various optimizations to avoid building unnecessary intermediate
 * data structures in order to create the collection. For example, constructing an
 * immutable list of a single element does not need to build an array or intermediate
 * iterables.</p>
 */
public final class BooleanCollections {

	private BooleanCollections() {}

	public static final BooleanSet EMPTY_SET = ImmutableBooleanSet.EMPTY;

	public static final BooleanSet SINGLETON_SET_TRUE = ImmutableBooleanSet.TRUE;

	public static final BooleanSet SINGLETON_SET_FALSE = ImmutableBooleanSet.FALSE;

	public static final BooleanSet FULL_SET = ImmutableBooleanSet.BOTH;

	public static final BooleanList EMPTY_LIST = ImmutableBooleanList.EMPTY;

	public static final BooleanList SINGLETON_LIST_TRUE = ImmutableBooleanList.TRUE;

	public static final BooleanList SINGLETON_LIST_FALSE = ImmutableBooleanList.FALSE;

	/**
	 * Creates a new mutable set
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf() {
		return new MutableBooleanSet();
	}

	/**
	 * Creates a new mutable set containing a single element.
	 * @param b an initial element
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf(boolean b) {
		return new MutableBooleanSet(b);
	}

	/**
	 * Creates a new mutable set containing two elements.
	 * @param b1 an initial element
	 * @param b2 an initial element
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf(boolean b1, boolean b2) {
		return new MutableBooleanSet(b1, b2);
	}

	/**
	 * Creates a new mutable set containing one or more elements.
	 * @param elements an array of elements
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf(boolean... elements) {
		return new MutableBooleanSet(elements);
	}

	/**
	 * Creates a new mutable set containing the elements of a {@link BooleanCollection}
	 * @param c a <code>BooleanCollection</code> containing all elements of the set to create
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf(BooleanCollection c) {
		return new MutableBooleanSet(c);
	}

	/**
	 * Creates a new mutable set containing the elements of a {@link Collection} of <code>Boolean</code>s.
	 * @param c a <code>Collection</code> containing all elements of the set to create
	 * @return a mutable <code>BooleanSet</code>
	 */
	public static BooleanSet mutableSetOf(Collection<Boolean> c) {
		return new MutableBooleanSet(c);
	}

	/**
	 * Creates a new immutable empty set.
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf() {
		return EMPTY_SET;
	}

	/**
	 * Creates a new immutable set containing a single element.
	 * @param b an initial element
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf(boolean b) {
		// Immutable sets are always one of the four shared constants, so no new set is allocated.
		return (b ? SINGLETON_SET_TRUE : SINGLETON_SET_FALSE);
	}

	/**
	 * Creates a new immutable set containing two elements.
	 * @param b1 an initial element
	 * @param b2 an initial element
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf(boolean b1, boolean b2) {
		// Equal arguments collapse to a singleton; different ones cover both values.
		return (b1 == b2) ? immutableSetOf(b1) : FULL_SET;
	}

	/**
	 * Creates a new immutable set containing one or more elements.
	 * @param bs an array of elements
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf(boolean... bs) {
		// Only presence of each value counts; an empty array gives EMPTY_SET.
		boolean t = 0 <= ArrayTools.indexOf(bs, true);
		boolean f = 0 <= ArrayTools.indexOf(bs, false);

		return (t ? (f ? FULL_SET : SINGLETON_SET_TRUE ) : (f ? SINGLETON_SET_FALSE : EMPTY_SET));
	}

	/**
	 * Creates a new immutable set containing the elements of a {@link BooleanCollection}
	 * @param c a <code>BooleanCollection</code> containing all elements of the set to create
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf(BooleanCollection c) {
		boolean t = c.contains(true);
		boolean f = c.contains(false);

		return (t ? (f ? FULL_SET : SINGLETON_SET_TRUE ) : (f ? SINGLETON_SET_FALSE : EMPTY_SET));
	}

	/**
	 * Creates a new immutable set containing the elements of a {@link Collection} of <code>Boolean</code>s.
	 * @param c a <code>Collection</code> containing all elements of the set to create
	 * @return an immutable <code>BooleanSet</code>
	 */
	public static BooleanSet immutableSetOf(Collection<Boolean> c) {
		boolean t = c.contains(Boolean.TRUE);
		boolean f = c.contains(Boolean.FALSE);

		return (t ? (f ? FULL_SET : SINGLETON_SET_TRUE ) : (f ? SINGLETON_SET_FALSE : EMPTY_SET));
	}


	/**
	 * Creates an empty mutable list.
	 * @return a mutable <code>BooleanList</code>
	 */
	public static BooleanList mutableListOf() {
		return new MutableBooleanList();
	}

	/**
	 * Creates a mutable list containing a single element.
	 * @param b the lone element of the list
	 * @return a mutable <code>BooleanList</code>
	 */
	public static BooleanList mutableListOf(final boolean b) {
		return new MutableBooleanList(b);
	}

	/**
	 * Creates a mutable list of one or more elements.
	 * @param values an array of boolean values
	 * @return a mutable <code>BooleanList</code>
	 */
	public static BooleanList mutableListOf(final boolean... values) {
		return new MutableBooleanList(values);
	}

	/**
	 * Creates a mutable list containing the elements from a {@link Collection} of <code>Boolean</code>s.
	 * @param c a <code>Collection</code> of <code>Boolean</code>s
	 * @return a mutable <code>BooleanList</code>
	 */
	public static BooleanList mutableListOf(final Collection<Boolean> c) {
		return new MutableBooleanList(c);
	}

	/**
	 * Creates a mutable list containing the elements from a {@link BooleanCollection}
	 * @param c a <code>BooleanCollection</code> containing elements to put as elements in the list to create
	 * @return a <code>BooleanList</code> instance
	 */
	public static BooleanList mutableListOf(final BooleanCollection c) {
		return new MutableBooleanList(c);
	}

	/**
	 * Creates an empty immutable list.
	 * @return an immutable <code>BooleanList</code>
	 */
	public static BooleanList immutableListOf() {
		return EMPTY_LIST;
	}

	/**
	 * Creates an immutable list containing a single element.
	 * @param b the lone element of the list
	 * @return an immutable <code>BooleanList</code>
	 */
	public static BooleanList immutableListOf(final boolean b) {
		return (b ? ImmutableBooleanList.TRUE : ImmutableBooleanList.FALSE );
	}

	/**
	 * Creates an immutable list of one or more elements.
	 * @param values an array of boolean values
	 * @return an immutable <code>BooleanList</code>
	 */
	public static BooleanList immutableListOf(final boolean... values) {
		// The empty and single-element cases return shared constants; only longer arrays build a
		// new list.
		if(values.length == 0) {
			return EMPTY_LIST;
		} else if(values.length == 1) {
			return values[0] ? SINGLETON_LIST_TRUE : SINGLETON_LIST_FALSE;
		} else {
			// The second argument differs from immutableListWrapping's, which passes false for the
			// same constructor.
			return new ImmutableBooleanList(values, true);
		}
	}

	/**
	 * Creates an immutable list wrapping an array of one or more elements.
	 * The list does not create a copy of the array, so any hidden access using the array
	 * to modify the list's content will break immutability!
	 * @param values an array of boolean values
	 * @return an immutable <code>BooleanList</code>
	 */
	public static BooleanList immutableListWrapping(final boolean[] values) {
		return new ImmutableBooleanList(values, false);
	}

	/**
	 * Creates an immutable list containing the elements from a {@link Collection} of <code>Boolean</code>s.
	 * @param c a <code>Collection</code> of <code>Boolean</code>s
	 * @return an immutable <code>BooleanList</code>
	 */
	public static BooleanList immutableListOf(final Collection<Boolean> c) {
		if(c.isEmpty()) {
			return EMPTY_LIST;
		} else if(c.size() == 1) {
			// With exactly one element, anything other than Boolean.TRUE, including null, gives
			// the FALSE singleton.
			return c.contains(Boolean.TRUE) ? SINGLETON_LIST_TRUE : SINGLETON_LIST_FALSE;
		} else {
			return new ImmutableBooleanList(c);
		}
	}

	/**
	 * Creates an immutable list containing the elements from a {@link BooleanCollection}
	 * @param c a <code>BooleanCollection</code> containing elements to put as elements in the list to create
	 * @return a <code>BooleanList</code> instance
	 */
	public static BooleanList immutableListOf(final BooleanCollection c) {
		if(c.isEmpty()) {
			return EMPTY_LIST;
		} else if(c.size() == 1) {
			// Size 1 means the lone element decides which shared singleton is returned.
			return c.contains(true) ? SINGLETON_LIST_TRUE : SINGLETON_LIST_FALSE;
		} else {
			return new ImmutableBooleanList(c);
		}
	}

}
