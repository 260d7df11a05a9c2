package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Factory methods that create sorted sets, backed by {@link TreeSet}s.
 */
public final class CreateSortedSet {

	private CreateSortedSet() {
	}

	/** Constructs an empty set. */
	public static <E extends Comparable<? super E>> SortedSet<E> of() {
		return new TreeSet<E>();
	}

	/** Constructs a set with a single element. */
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e) {
		SortedSet<E> result = new TreeSet<E>();
		// Natural ordering: a null element throws NullPointerException.
		result.add(e);
		return result;
	}

	/** Constructs a set with two elements. */
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e1, E e2) {
		SortedSet<E> result = new TreeSet<E>();
		result.add(e1);
		// Elements that compare as equal collapse, so the set may hold fewer elements than were
		// passed.
		result.add(e2);
		return result;
	}

	/** Constructs a set with three elements. */
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e1, E e2, E e3) {
		SortedSet<E> result = new TreeSet<E>();
		result.add(e1);
		result.add(e2);
		result.add(e3);
		return result;
	}

	/** Constructs a set with four elements. */
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e1, E e2, E e3, E e4) {
		SortedSet<E> result = new TreeSet<E>();
		result.add(e1);
		result.add(e2);
		result.add(e3);
		result.add(e4);
		return result;
	}

	/** Constructs a set with five elements. */
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e1, E e2, E e3, E e4, E e5) {
		SortedSet<E> result = new TreeSet<E>();
		result.add(e1);
		result.add(e2);
		result.add(e3);
		result.add(e4);
		result.add(e5);
		return result;
	}

	/** Constructs a set from at least five elements. */
	@SafeVarargs
	public static <E extends Comparable<? super E>> SortedSet<E> of(E e1, E e2, E e3, E e4, E e5, E... extra) {
		// extra may be empty, giving exactly five arguments.
		SortedSet<E> result = new TreeSet<E>();
		result.add(e1);
		result.add(e2);
		result.add(e3);
		result.add(e4);
		result.add(e5);
		for (E e : extra) {
			result.add(e);
		}
		return result;
	}

	public static <E extends Comparable<? super E>> SortedSet<E> asUnionOf(Collection<? extends E> set1,
			Collection<? extends E> set2) {
		SortedSet<E> result = new TreeSet<E>();
		result.addAll(set1);
		// Duplicates are judged by compareTo, not equals.
		result.addAll(set2);
		return result;
	}

	public static <E extends Comparable<? super E>> SortedSet<E> asUnionOf(Collection<? extends E> set1,
			Collection<? extends E> set2,
			Collection<? extends E> set3) {
		SortedSet<E> result = new TreeSet<E>();
		result.addAll(set1);
		result.addAll(set2);
		result.addAll(set3);
		return result;
	}

	public static <E extends Comparable<? super E>> SortedSetBuilder<E> with(E element) {
		return new SortedSetBuilder<E>(element);
	}

	/** Builder for sorted sets. */
	public static final class SortedSetBuilder<E extends Comparable<? super E>> {

		private final SortedSet<E> set;

		SortedSetBuilder(E element) {
			// Starts from a one-element set, so a builder never produces an empty set.
			this.set = CreateSortedSet.of(element);
		}

		public SortedSetBuilder<E> and(E element) {
			set.add(element);
			return this;
		}

		public SortedSet<E> done() {
			// The live set is returned, not a copy; later and() calls still modify it.
			return set;
		}

	}

}
