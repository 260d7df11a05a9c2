/*
 * Builds mutable, insertion-ordered sets from fixed arguments, arrays, iterators or other
 * collections, or step by step through SetBuilder, which wraps one set. Adding an element already
 * present leaves it in its first position, so duplicates collapse: of(a, b, a, c) gives [a, b, c].
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Factory methods for sets. The sets are mutable {@link LinkedHashSet}s, so they keep the order in
 * which the elements were given.
 */
public final class CreateSet {

	private CreateSet() {
	}

	public static <E> Set<E> of() {
		return new LinkedHashSet<E>();
	}

	public static <E> Set<E> of(E element) {
		Set<E> set = new LinkedHashSet<E>();
		set.add(element);
		return set;
	}

	public static <E> Set<E> of(E element1, E element2) {
		Set<E> set = new LinkedHashSet<E>();
		set.add(element1);
		set.add(element2);
		return set;
	}

	public static <E> Set<E> of(E element1, E element2, E element3) {
		Set<E> set = new LinkedHashSet<E>();
		set.add(element1);
		set.add(element2);
		set.add(element3);
		return set;
	}

	public static <E> Set<E> of(E element1, E element2, E element3, E element4) {
		Set<E> set = new LinkedHashSet<E>();
		set.add(element1);
		set.add(element2);
		set.add(element3);
		set.add(element4);
		return set;
	}

	public static <E> Set<E> of(E element1, E element2, E element3, E element4, E element5) {
		Set<E> set = new LinkedHashSet<E>();
		set.add(element1);
		set.add(element2);
		set.add(element3);
		set.add(element4);
		set.add(element5);
		return set;
	}

	/**
	 * Java picks this overload only for six or more arguments; fewer match the fixed-arity
	 * versions above, which fill the first five before theRest is appended.
	 */
	@SafeVarargs
	public static <E> Set<E> of(E element1, E element2, E element3, E element4, E element5, E... theRest) {
		Set<E> set = of(element1, element2, element3, element4, element5);
		for (E e : theRest) {
			set.add(e);
		}
		return set;
	}

	/**
	 * Reads the iterator until it is exhausted, so the caller cannot reuse it; a null element is
	 * kept once, as LinkedHashSet allows null.
	 */
	public static <E> Set<E> from(Iterator<? extends E> iter) {
		Set<E> set = new LinkedHashSet<E>();
		while (iter.hasNext()) {
			set.add(iter.next());
		}
		return set;
	}

	public static <E> Set<E> from(Iterable<? extends E> iterable) {
		return from(iterable.iterator());
	}

	public static <E> Set<E> from(E[] array) {
		Set<E> set = new LinkedHashSet<E>();
		for (E e : array) {
			set.add(e);
		}
		return set;
	}

	public static <E> Set<E> asUnionOf(Collection<? extends E> c1, Collection<? extends E> c2) {
		// Copying c1 first fixes the order: c1's elements, then only the new ones from c2, so c1 =
		// [1, 2] and c2 = [2, 3] give [1, 2, 3].
		Set<E> set = new LinkedHashSet<E>(c1);
		set.addAll(c2);
		return set;
	}

	public static <E> Set<E> asUnionOf(Collection<? extends E> c1, Collection<? extends E> c2, Collection<? extends E> c3) {
		Set<E> set = asUnionOf(c1, c2);
		set.addAll(c3);
		return set;
	}

	/**
	 * @return the elements of c1 that are also in c2, in the order of c1.
	 */
	public static <E> Set<E> asIntersectionOf(Collection<? extends E> c1, Collection<? extends E> c2) {
		Set<E> set = new LinkedHashSet<E>(c1);
		// retainAll keeps each element for which c2.contains is true, so c1 = [3, 1, 2] and c2 =
		// [2, 3] give [3, 2].
		set.retainAll(c2);
		return set;
	}

	public static <E> SetBuilder<E> with(E element) {
		return new SetBuilder<E>(element);
	}

	/**
	 * Mutable builder; done returns the same set, so a later and() still changes it.
	 */
	public static final class SetBuilder<E> {

		private final Set<E> set;

		SetBuilder(E element) {
			// The builder starts with one element, so a built set is never empty.
			this.set = CreateSet.of(element);
		}

		public SetBuilder<E> and(E element) {
			set.add(element);
			return this;
		}

		public Set<E> done() {
			return set;
		}

	}

}
