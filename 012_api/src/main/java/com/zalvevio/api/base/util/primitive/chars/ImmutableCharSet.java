/*
 * Holds a set of chars as boxed Character values in a LinkedHashSet, so iteration, toArray and
 * toList follow first-insertion order and repeated values appear once. Every mutator throws
 * UnsupportedOperationException, while the package-private set field lets a subclass in this
 * package change it and reuse the read methods. Conversions hand out fresh copies, never the inner
 * set.
 */
package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.util.iterator.CharIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ImmutableCharSet implements CharSet {
	/**
	 * Shared empty instance; no method of this class changes it, so it can be handed out to any
	 * caller.
	 */
	public static final CharSet EMPTY = new ImmutableCharSet();

	final Set<Character> set;

	public ImmutableCharSet() {
		set = new LinkedHashSet<Character>();
	}
	public ImmutableCharSet( final char value ) {
		set = new LinkedHashSet<Character>();
		set.add( value );
	}
	/**
	 * Repeated values keep their first position: 'b', 'a', 'b' iterates as b, a.
	 */
	public ImmutableCharSet( final char... values ) {
		set = new LinkedHashSet<Character>();
		for( final char value : values ) {
			set.add( value );
		}
	}
	public ImmutableCharSet( final CharCollection c ) {
		set = hashSetFrom( c );
	}
	public ImmutableCharSet( final Collection<Character> c ) {
		set = hashSetFrom( c );
	}

	@Override
	public boolean add( final char value ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean addAll( final CharCollection c ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean contains( final char value ) {
		return set.contains( value );
	}
	@Override
	public boolean containsAll( final CharCollection c ) {
		// The argument is copied into a set first, so repeated values in c don't matter and an
		// empty c gives true.
		return set.containsAll( hashSetFrom( c ) );
	}
	@Override
	public CharIterator iterator() {
		return new CharIterator() {
			private Iterator<Character> inner = ImmutableCharSet.this.set.iterator();
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}
			@Override
			public char next() {
				return inner.next();
			}
        };
	}
	@Override
	public boolean remove( final char value ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean removeAll( final CharCollection c ) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean retainAll( final CharCollection c ) {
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
	public char[] toArray() {
		// The array is sized from size() and filled by walking the set iterator, so exactly size()
		// chars are read in insertion order.
		final char[] result = new char[ size() ];
		final Iterator<Character> it = set.iterator();
		for( int i = 0; i < result.length; ++i ) {
			result[ i ] = it.next();
		}
		return result;
	}
	@Override
	public List<Character> toList() {
		return new ArrayList<Character>( set );
	}
	@Override
	public Set<Character> toSet() {
		return new LinkedHashSet<Character>( set );
	}

	/**
	 * Copies a CharCollection into a new LinkedHashSet: for any ImmutableCharSet, subclasses
	 * included, the inner set is copied directly; other collections are walked with their
	 * CharIterator, boxing each char.
	 */
	static Set<Character> hashSetFrom( final CharCollection c ) {
		if( c instanceof ImmutableCharSet ) {
			return new LinkedHashSet<Character>(((ImmutableCharSet)c).set);
		}
		else {
			final Set<Character> result = new LinkedHashSet<Character>();
			for( final CharIterator it = c.iterator(); it.hasNext(); ) {
				result.add( it.next() );
			}
			return result;
		}
	}
	static Set<Character> hashSetFrom( final Collection<Character> c ) {
		return new LinkedHashSet<Character>( c );
	}
}
