/*
 * Keeps a set of ints boxed in a LinkedHashSet, so iteration and every conversion follow
 * first-insertion order and repeated values appear once. Queries read the inner set; each mutator
 * throws UnsupportedOperationException, while the package-private field lets a subclass in this
 * package change it. toList and toSet return new copies, so callers cannot reach the inner set
 * through them.
 */
package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ImmutableIntegerSet implements IntegerSet {
	/**
	 * A single shared empty set; no method of this class changes it.
	 */
	public static final IntegerSet EMPTY = new ImmutableIntegerSet();

	final Set<Integer> set;

	public ImmutableIntegerSet() {
		set = new LinkedHashSet<Integer>();
	}
	public ImmutableIntegerSet( final int value ) {
		set = new LinkedHashSet<Integer>();
		set.add(value);
	}
	/**
	 * Repeated values keep their first position: 4, 2, 4 iterates as 4, 2.
	 */
	public ImmutableIntegerSet( final int... values ) {
		set = new LinkedHashSet<Integer>();
		for( final int value : values ) {
			set.add( value );
		}
	}
	public ImmutableIntegerSet( final IntegerCollection c ) {
		set = hashSetFrom( c );
	}
	public ImmutableIntegerSet( final Collection<Integer> c ) {
		set = hashSetFrom( c );
	}

	@Override
	public boolean add( final int value ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean addAll( final IntegerCollection c ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean contains( final int value ) {
		return set.contains( value );
	}
	@Override
	public boolean containsAll( final IntegerCollection c ) {
		return set.containsAll( hashSetFrom( c ) );
	}
	@Override
	public IntegerIterator iterator() {
		return new IntegerIterator() {
			// Walks the inner set directly, unboxing each value as next returns it.
			private Iterator<Integer> inner = ImmutableIntegerSet.this.set.iterator();
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}
			@Override
			public int next() {
				return inner.next();
			}
		};
	}
	@Override
	public boolean remove( final int value ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean removeAll( final IntegerCollection c ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean retainAll( final IntegerCollection c ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}
	@Override
	public int size() {
		return set.size();
	}
	@Override
	public int[] toArray() {
		final int[] result = new int[ size() ];
		final Iterator<Integer> it = set.iterator();
		for( int i = 0; i < result.length; ++i ) {
			// Fills exactly size() slots from the iterator, unboxing each value with intValue.
			result[ i ] = it.next().intValue();
		}
		return result;
	}
	@Override
	public List<Integer> toList() {
		return new ArrayList<Integer>( set );
	}
	@Override
	public Set<Integer> toSet() {
		return new LinkedHashSet<Integer>( set );
	}

	/**
	 * For any ImmutableIntegerSet, subclasses included, the inner set is copied directly; other
	 * collections are read through their IntegerIterator. Either way the result is a new set that
	 * later changes to c don't affect.
	 */
	static Set<Integer> hashSetFrom( final IntegerCollection c ) {
		if( c instanceof ImmutableIntegerSet ) {
			return new LinkedHashSet<Integer>(((ImmutableIntegerSet)c).set);
		}
		else {
			final Set<Integer> result = new LinkedHashSet<Integer>();
			for( final IntegerIterator it = c.iterator(); it.hasNext(); ) {
				result.add( it.next() );
			}
			return result;
		}
	}
	static Set<Integer> hashSetFrom( final Collection<Integer> c ) {
		return new LinkedHashSet<Integer>( c );
	}
}
