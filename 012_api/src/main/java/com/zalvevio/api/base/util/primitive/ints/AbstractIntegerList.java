/*
 * Builds a full IntegerList from four storage hooks that subclasses supply: fastGet and fastSet
 * with no bounds checks, addRange to open a gap of slots and removeRange to close one. Public
 * methods check indexes and then drive these hooks; inserting opens a gap first and then fills it
 * with fastSet. Sort, reverse and permute copy the values out to an array, transform it and write
 * it back in place, so size never changes.
 */
package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class AbstractIntegerList implements IntegerList {
	protected abstract void fastSet( int index, int value );
	protected abstract int fastGet( int index );
	protected abstract void removeRange( int start, int size );
	protected abstract void addRange( int start, int size );

	@Override
	public abstract int size();

	protected final void outOfBounds( final int index ) {
		throw new IndexOutOfBoundsException("index " + index + " is out of bounds with list of size " + size());
	}
	@Override
	public int get(final int index) {
		if( index < 0 || size() <= index ) {
			outOfBounds( index );
		}
		return fastGet(index);
	}
	@Override
	public int set(final int index, final int value) {
		if( index < 0 || size() <= index ) {
			outOfBounds( index );
		}
		final int result = fastGet( index );
		fastSet( index, value );
		return result;
	}

	@Override
	public void clear() {
		removeRange( 0, size() );
	}

	@Override
	public boolean isEmpty() {
		return 0==size();
	}

	@Override
	public boolean add(final int value) {
		// Size must be read before addRange, since afterwards it has grown; the new slot at the
		// old end is then filled.
		final int size = size();
		addRange( size, 1 );
		fastSet( size, value );
		return true;
	}

	@Override
	public void add(final int index, final int value) {
		// Here index may equal size(), which appends; get and set reject that value.
		if( index < 0 || size() < index ) {
			outOfBounds( index );
		}
		addRange( index, 1 );
		fastSet( index, value );
	}

	@Override
	public int removeAt(final int index) {
		final int result = fastGet( index );
		removeRange( index, 1 );
		return result;
	}

	@Override
	public MovableIntegerIterator iterator() {
		return new MovableIntegerIterator() {
			// The size is captured when the iterator is made, so hasNext ignores later adds or
			// removes; moveTo sets the next index with no check.
			private final int size = AbstractIntegerList.this.size();
			private int index = 0;
			@Override
			public boolean hasNext() {
				return index < size;
			}
			@Override
			public int next() {
				return AbstractIntegerList.this.fastGet(index++);
			}
			@Override
			public int getPosition() {
				return index;
			}
			@Override
			public void moveTo(final int position) {
	    		index = position;
	    	}
        };
	}
	@Override
	public void addAll( final int index, final IntegerCollection c ) {
		final int size = size();
		if( index < 0 || size < index ) {
			outOfBounds( index );
		}
		final int n = c.size();
		if( 0 == n ) {
			return;
		}
		addRange( index, n );
		// When both sides expose backing arrays, the n values are copied in one arraycopy from the
		// start of the source array into the gap just opened.
		if( this instanceof IntegerArrayAccess && c instanceof IntegerArrayAccess ) {
			final IntegerArrayAccess src = (IntegerArrayAccess)c;
			final IntegerArrayAccess dst = (IntegerArrayAccess)this;
			System.arraycopy( src.array(), 0, dst.array(), index, n );
		}
		else {
			int to = index;
			for( final IntegerIterator it = c.iterator(); it.hasNext(); ) {
				fastSet(to++, it.next());
			}
		}
	}
	@Override
	public int[] toArray() {
		final int[] result = new int[size()];
		for( int i = 0; i < result.length; ++i ) {
			result[i] = fastGet(i);
		}
		return result;
	}
	@Override
	public List<Integer> toList() {
		final int size = size();
		final List<Integer> result = new ArrayList<Integer>(size);
		for( int i = 0; i < size; ++i ) {
			result.add( fastGet(i) );
		}
		return result;
	}
	@Override
	public Set<Integer> toSet() {
		final int size = size();
		final Set<Integer> result = new LinkedHashSet<Integer>(size);
		for( int i = 0; i < size; ++i ) {
			result.add( fastGet(i) );
		}
		return result;
	}
	@Override
	public IntegerList subList( final int start, final int end ) {
		// A full-range request returns this list itself rather than a view; other ranges are
		// checked, end before start first, then each bound.
		if( start == 0 && end == size() ) {
			return this;
		}
		if( end < start ) {
			throw new IllegalArgumentException( "end (" + end + ") less than start (" + start + ")");
		}
		if( start < 0 ) {
			outOfBounds( start );
		}
		if( size() < end ) {
			outOfBounds( end );
		}
		return new SubIntegerList(this, start, end);
	}
	@Override
	public boolean addAll( final IntegerCollection c ) {
		addAll( size(), c );
		return !c.isEmpty();
	}
	@Override
	public boolean contains(final int value ) {
		for( int i = 0, n = size(); i < n; ++i ) {
			if( fastGet(i) == value ) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int indexOf(final int value) {
		for( int i = 0, n = size(); i < n; ++i ) {
			if( fastGet(i) == value ) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public int lastIndexOf(final int value) {
		for( int i = size()-1; 0 <= i; --i ) {
			if( fastGet(i) == value ) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public boolean remove(final int value) {
		final int index = indexOf(value);
		if( index < 0 ) {
			return false;
		}
		removeAt(index);
		return true;
	}
	@Override
	public boolean containsAll(final IntegerCollection c) {
		// Copying c into a set drops repeated values; each list value then strikes its match out.
		// For list [3,1,2] and c {1,3}: 3 leaves {1}, 1 leaves {}, and true returns before 2 is
		// read.
		final IntegerSet set = new MutableIntegerSet(c);
		if( set.isEmpty() ) {
			return true;
		}
		for( int i = 0, n = size(); i < n; ++i ) {
			final boolean changed = set.remove( fastGet(i) );
			if( changed && set.isEmpty() ) {
				// we went from non-empty to empty, so all these values were there
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean removeAll(final IntegerCollection c) {
		final int size = size();
		if( size == 0 ) return false;
		final IntegerSet set = new MutableIntegerSet(c);
		if( set.isEmpty() ) return false;
		// find out how many elements that we do need to remove
		int toRemove = 0;
		for( int i = 0; i < size; ++i ) {
			if( set.contains(fastGet(i)) ) ++toRemove;
		}
		if( toRemove == 0 ) return false;
		// Compacts in place: each kept value moves down to toIndex, then the leftover tail of
		// toRemove slots is cut. For [1,2,1,3] and c {1}: toRemove is 2, the values become
		// [2,3,1,3], and removeRange(2, 2) leaves [2,3].
		int toIndex = 0;
		for( int i = 0; i < size; ++i ) {
			final int b = fastGet(i);
			if( !set.contains(b) ) {
				fastSet(toIndex++,b);
			}
		}
		removeRange(toIndex, toRemove);
		return true;
	}
	@Override
	public boolean retainAll(final IntegerCollection c) {
		final int size = size();
		if( size == 0 ) return false;
		final IntegerSet set = new MutableIntegerSet(c);
		// Retaining against an empty set keeps nothing, so the list is cleared.
		if( set.isEmpty() ) {
			clear();
			return 0 < size;
		}
		// find out how many elements that we don't need to retain
		int toRemove = 0;
		for( int i = 0; i < size; ++i ) {
			if( !set.contains(fastGet(i)) ) ++toRemove;
		}
		if( toRemove == 0 ) return false;
		// Same compaction as removeAll, but keeping the values found in the set.
		int toIndex = 0;
		for( int i = 0; i < size; ++i ) {
			final int b = fastGet(i);
			if( set.contains(b) ) {
				fastSet(toIndex++,b);
			}
		}
		removeRange(toIndex, toRemove);
		return true;
	}
	@Override
	public int hashCode() {
		int result = 1;
		for( int i  = 0, n = size(); i < n; ++i ) {
			// Follows the java.util.List.hashCode formula over the int values: [1,2] gives
			// 31*(31*1+1)+2 = 994.
			result = 31* result + fastGet(i);
		}
		return result;
	}
	@Override
	public boolean equals( final Object obj ) {
		if( obj==this ) {
			return true;
		}
		// Any IntegerList with the same values in the same order is equal, whatever its class; the
		// other list is read through its checked get.
		if(!(obj instanceof IntegerList)) {
			return false;
		}
		final IntegerList other = (IntegerList)obj;
		if( size() != other.size() ) {
			return false;
		}
		for( int i = 0, n = size(); i < n; ++i ) {
			if(fastGet(i) != other.get(i) ) {
				return false;
			}
		}
		return true;
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("[");
		for( int i = 0,n = size(); i < n; ++i ) {
			// Before the first value only the opening bracket is in the builder, so a length over
			// 1 means a separator is due.
			if( 1 < sb.length() ) {
				sb.append(", ");
			}
			sb.append(fastGet(i));
		}
		sb.append("]");
		return sb.toString();
	}
	@Override
	public void reverse() {
		final int[] b = toArray();
		ArrayTools.reverse(b);
		setFrom(b);
	}
	@Override
	public void sort() {
		final int[] b = toArray();
		Arrays.sort( b );
		setFrom( b );
	}
	@Override
	public void permute(final Permutation p) {
		// Throws unless the permutation is a rearrangement; the values are permuted in a copy and
		// written back.
		if( !p.isRearrangement() ) {
			throw new IllegalArgumentException("Only rearrangements are supported");
		}
		final int[] b = toArray();
		p.permute( b );
		setFrom( b );
	}
	/**
	 * Writes the first size() entries of b over the list; b is always a toArray copy of the same
	 * length.
	 */
	private void setFrom( final int[] b ) {
		for( int i = 0,n = size(); i < n; ++i ) {
			fastSet( i, b[i] );
		}
	}
}
