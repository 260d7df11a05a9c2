package com.zalvevio.api.base.math.misc;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.PairValue;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements a pair of two objects immutably. This class is effectively value based.
 * Consequently, references to "this" pair and its two constituents "left" and "right", here shortened
 * "pair.l/.r" as opposed to something like "Map.Entry.key/.value", should either be considered
 * interchangeable.<p>
 * 
 * Because a pair is effectively value based, the equals method is implemented based on equals of its two constituents.
 * 
 * @param <L> 	the first or "left" constituent of the "pair"
 * @param <R>	the second or "right" constituent of the "pair"
 */
public final class Pair<L,R> implements Replaceable {
	/**
	 * Returns a "new" pair from its first and second contributing constituents. Here "new" simply
	 * means that a heap object "representing the pair" is allocated from the heap. It is guaranteed
	 * to be different from all other objects representing other pairs or objects in general even
	 * if the construction specifies identical values for the two constituents
	 */
	public static <L,R> Pair<L,R> of(L l, R r) {
		// Each call allocates, so two pairs built from equal constituents are equal but never
		// identical.
		return new Pair<>(l,r);
	}
	
	/**
	 * Returns an Iterator&lt;Pair&lt;L,R&gt;&gt; that will walk over pairs of corresponding
	 * elements from the two specified iterators. No element returned from "left" will be
	 * paired to an element not returned from "right". If the two iterators generate different
	 * numbers of elements only the first-most elements are paired.
	 */
	public static <L,R> Iterator<Pair<L,R>> iteratorOfPairs(final Iterator<L> left, final Iterator<R> right) {
		// Both iterators are advanced only when next() is called. hasNext() turns false as soon as
		// either runs out, so trailing elements of the longer one are never read.
		return new Iterator<Pair<L, R>>() {
			
			@Override
			public boolean hasNext() {
				return left.hasNext() && right.hasNext();
			}

			@Override
			public Pair<L,R> next() {
				// Left is advanced before right; if right.next() throws, the left element has
				// already been consumed.
				return of(left.next(),right.next());
			}

			@Override
			public void remove() {
				// Removes the last returned element from both sources, so both iterators must
				// support removal. If the left removal succeeds and the right one throws, the
				// sources are no longer aligned.
				left.remove();
				right.remove();

			}
		};
	}
	
	public static <K,L,R> Map<K,L> createLeftMap(final Map<K,Pair<L,R>> mapToPairs) {
		return MappedCollections.createMap(mapToPairs.keySet(), new Mapper<K,L>() {

			@Override
			public L getMappingOf(K key) {
				// The map is consulted at each lookup rather than copied. A key mapped to a null
				// pair throws NullPointerException here.
				return mapToPairs.get(key).l;
			}
			
		});
	}
	
	public static <K,L,R> Map<K,R> createRightMap(final Map<K,Pair<L,R>> mapToPairs) {
		return MappedCollections.createMap(mapToPairs.keySet(), new Mapper<K,R>() {

			@Override
			public R getMappingOf(K key) {
				// Mirror of createLeftMap for the right constituent, with the same null-pair rule.
				return mapToPairs.get(key).r;
			}
			
		});
	}
	
	public static <L,R> Collection<L> getLeftCollection(Collection<Pair<L,R>> collectionOfPairs) {
		return MappedCollections.oneWayMappedCollection(collectionOfPairs, new Mapper<Pair<L,R>,L>() {

			@Override
			public L getMappingOf(Pair<L, R> object) {
				// A null element in collectionOfPairs throws NullPointerException when it is
				// mapped.
				return object.l;
			}
			
		});
	}
	
	public static <L,R> Collection<R> getRightCollection(Collection<Pair<L,R>> collectionOfPairs) {
		return MappedCollections.oneWayMappedCollection(collectionOfPairs, new Mapper<Pair<L,R>,R>() {

			@Override
			public R getMappingOf(Pair<L, R> object) {
				return object.r;
			}
			
		});
	}
	
	public static <L,R> List<L> getLeftList(List<Pair<L,R>> listOfPairs) {
		return MappedCollections.oneWayMappedList(listOfPairs,new Mapper<Pair<L,R>,L>() {

			@Override
			public L getMappingOf(Pair<L, R> object) {
				return object.l;
			}
			
		});
	}
	
	public static <L,R> List<R> getRightList(List<Pair<L,R>> listOfPairs) {
		return MappedCollections.oneWayMappedList(listOfPairs,new Mapper<Pair<L,R>,R>() {

			@Override
			public R getMappingOf(Pair<L, R> object) {
				return object.r;
			}
			
		});
	}
	
	public static <L,R> Pair<List<L>,List<R>> getPairOfLists(List<Pair<L,R>> listOfPairs) {
		// Both lists are derived from the same listOfPairs.
		return of(getLeftList(listOfPairs),getRightList(listOfPairs));
	}
	
	/**
	 * Returns a Comparator&lt;Pair&lt;L,R&gt;&gt; that will compare the left constituent of the pairs
	 * and sort based on this. This requires that the left constituent implements Comparable&lt;L&gt;. If
	 * the left constituent is Comparable&lt;? super L&gt; it will work as well.
	 */
	public static <L extends Comparable<? super L>,R> Comparator<Pair<L,R>> leftComparator() {
		return new Comparator<Pair<L,R>>() {

			@Override
			public int compare(Pair<L, R> o1, Pair<L, R> o2) {
				// Ties on left compare as equal whatever the right constituents hold. A null pair
				// or a null left constituent throws NullPointerException.
				return o1.l.compareTo(o2.l);
			}
			
		};
	}
	
	/**
	 * Returns a Comparator&lt;Pair&lt;L,R&gt;&gt; that will compare the right constituent of the pairs
	 * and sort based on this. This requires that the right constituent implements Comparable&lt;R&gt;. If
	 * the right constituent is Comparable&lt;? super R&gt; it will work as well.
	 */
	public static <L,R extends Comparable<? super R>> Comparator<Pair<L,R>> rightComparator() {
		return new Comparator<Pair<L,R>>() {

			@Override
			public int compare(Pair<L, R> o1, Pair<L, R> o2) {
				// Ties on right compare as equal whatever the left constituents hold. A null right
				// constituent throws NullPointerException.
				return o1.r.compareTo(o2.r);
			}
			
		};
	}
	
	
	
	/**
	 * The first or "left" constituent of the pair. Use the accessor "left()" to read it.
	 */
	private L l;
	/**
	 * The second or "right" constituent of the pair. Use the accessor "right()" to read it.
	 */
	private R r;

	private Pair(L l, R r) {
		this.l = l;
		this.r = r;
	}

	/**
	 * Returns the "left" or "first" constituent of the pair.
	 */
	public L left() {
		return l;
	}
	
	/**
	 * Returns the "right" or "second" constituent of the pair.
	 */
	public R right() {
		return r;
	}

	@Override
	public String toString() {
		return "Pair[" + l + ", " + r + "]";
	}

	/**
	 * Tests whether the specified object represents the same pair as "this".<p>
	 * 
	 * To this end two pairs of same static object-type, such as P&lt;A,B&gt;, are
	 * considered to represent same pair if  and only if their first or left-most
	 * constituents are equal and their second constituent are equal. Testing for
	 * "equality" of the two constituents either implemented by equals(x) method
	 * of the constituents themselves or by a test for identity thus allowing for
	 * nulls for either or both of the two constituents. 
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Type arguments are erased, so pairs with different declared types are equal whenever
		// their constituents are equal.
		if (!(obj instanceof Pair<?,?>)) return false;
		Pair<?,?> other = (Pair<?,?>) obj;
		return (l == null ? other.l == null : l.equals(other.l)) && (r == null ? other.r == null : r.equals(other.r));
	}
	
	/**
	 * Returns the hash-code of the pair.<p>
	 * 
	 * This hash-code is computed purely from the two constituent parts of the pair.
	 * Specifically, constituents that individual or both are null has well-defined
	 * hash-code of 0.
	 */
	@Override
	public int hashCode() {
		int c = 19;
		// Equal constituents give equal codes, matching equals. With both constituents null the
		// result is 31*(31*19) = 18259.
		c = 31*c + (l == null ? 0 : l.hashCode());
		c = 31*c + (r == null ? 0 : r.hashCode());
		return c;
	}

	/**
	 * Creates an empty pair whose constituents are later filled in by restoreState.
	 */
	public Pair() {}

	// ------------------------------------------
	// Stateful
	// ------------------------------------------
	
	@SuppressWarnings("unchecked")
	public void restoreState(Object object) throws ObjectStreamException {
		// Fills this pair in place from the value written by writeReplace. The argument must be a
		// PairValue, otherwise ClassCastException. The casts to L and R are unchecked, so a
		// mismatched type surfaces only when a constituent is used.
		PairValue pv = (PairValue) object;
		l = (L) pv.left;
		r = (R) pv.right;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The serialized form is a PairValue holding both constituents; restoreState reverses
		// this.
		PairValue pv = new PairValue();
		pv.left = l;
		pv.right = r;
		return pv;
	}
}
