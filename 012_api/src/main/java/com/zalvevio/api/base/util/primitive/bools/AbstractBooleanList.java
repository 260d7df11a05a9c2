/*
 * Shared base for boolean lists. Subclasses provide size, element access through fastGet and
 * fastSet, and two resizing steps: addRange opens n slots at an index and removeRange drops n
 * elements from a position. The public operations check bounds where they need to and then build
 * on these primitives; for example, add opens one slot and then writes into it. Bulk reordering
 * copies the elements to an array, transforms it and writes it back in place, while searches,
 * hashing and equality scan with fastGet from index 0.
 */
package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper class supporting immutable and mutable argument lists.
 */
abstract
class AbstractBooleanList implements BooleanList
{
	/**
	 * These are the hooks the methods below build on. After addRange(index, n), the slots
	 * index..index+n-1 are filled by fastSet, and removeRange(from, n) must drop exactly n
	 * elements starting at from.
	 */
	abstract protected void fastSet(final int index, final boolean b) ;
	abstract protected boolean fastGet(final int index) ;
	abstract protected void removeRange(final int from, final int n);
	abstract protected void addRange(final int index, final int n);
	@Override
	abstract public int size() ;

	/**
	 * Always throws, and the message reports the current size for context.
	 */
	final protected void outOfBounds(final int index) {
		throw new IndexOutOfBoundsException("index " + index + " is out of bounds with list of size " + size());
	}

	@Override
	public boolean get(final int index) {
		if(index < 0 || size() <= index) { outOfBounds(index); }
		return fastGet(index);
	}

	@Override
	public boolean set(final int index, final boolean b) {
		if(index < 0 || size() <= index) { outOfBounds(index); }
		// Reads the old value before overwriting it, so the old value can be returned.
		final boolean result = fastGet(index);
		fastSet(index, b);
		return result;
	}

	@Override
	public void clear() {
		removeRange(0, size());
	}

	@Override
	public boolean isEmpty() {
		return (size() == 0);
	}

	@Override
	public boolean add(final boolean b) {
		final int s = size();
		addRange(s, 1);
		fastSet(s, b);
		return true;
	}

	@Override
	public void add(final int index, final boolean b) {
		// index may equal size, which appends; only positions past the end or negative are
		// rejected.
		if(index < 0 || size() < index) { outOfBounds(index); }
		addRange(index, 1);
		fastSet(index, b);
	}

	@Override
	public boolean removeAt(final int index) {
		final boolean result = fastGet(index);
		removeRange(index, 1);
		return result;
	}


	@Override
	public MovableBooleanIterator iterator() {
		return new MovableBooleanIterator()
			{
				// Size is captured when the iterator is created, so hasNext does not follow later
				// growth or shrinking. moveTo sets the next index that next reads.
				private final int size = AbstractBooleanList.this.size();
				private int index = 0;
				@Override
				public boolean hasNext() {
					return (index < size);
				}
				@Override
				public boolean next() {
					return fastGet(index++);
				}
				@Override
				public int getPosition() {
					return index;
				}
				@Override
				public void moveTo(int i) {
					index = i;
				}
			};
	}

	@Override
	public void addAll(final int index, final BooleanCollection c) {
		final int s = size();
		if(index < 0 || s < index) { outOfBounds(index); }
		final int n = c.size();

		if(n == 0) { return; }

		// The gap is opened first so the copy below writes into index..index+n-1 without shifting.
		// For example, inserting two values at 1 in [T,F] gives [T,?,?,F], and slots 1 and 2 are
		// then filled.
		addRange(index, n);


		// When both lists expose backing arrays, a single System.arraycopy replaces the
		// element-by-element loop.
		if( this instanceof BooleanArrayAccess && c instanceof BooleanArrayAccess ) {
			final BooleanArrayAccess src = (BooleanArrayAccess) c;
			final BooleanArrayAccess dst = (BooleanArrayAccess) this;
			System.arraycopy(src.array(), 0, dst.array(), index, n);
		} else {
			BooleanIterator it = c.iterator();
			int at = index;
			while(it.hasNext()) {
				fastSet(at++, it.next());
			}
		}
	}

	@Override
	public boolean[] toArray() {
		boolean[] result = new boolean[ size() ];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = fastGet(i);
		}
		return result;
	}

	@Override
	public List<Boolean> toList() {
		final int s = size();
		final List<Boolean> result = new ArrayList<Boolean>( s );
		for(int i=0 ; i<s ; i++) {
			result.add( fastGet(i) );
		}
		return result;
	}

	@Override
	public Set<Boolean> toSet() {
		return Bool.toWrapperSet(Bool.of(this));
	}


	@Override
	public BooleanList subList(int start, int end) {
		// The full range returns this list itself rather than a SubBooleanList.
		if(start == 0 && end == size()) { return this; }
		if(end < start) { throw new IllegalArgumentException("end (" + end + ") less than start (" + start + ")"); }
		if(start < 0) { outOfBounds(start); }
		if(size() < end) { outOfBounds(end); }

		return new SubBooleanList(this, start, end);
	}

	@Override
	public boolean addAll(final BooleanCollection c) {
		addAll(size(), c);
		// Reports a change exactly when c had elements, since all of them are appended.
		return ! c.isEmpty();
	}

	@Override
	public boolean contains(final boolean b) {
		final int n = size();
		for(int i=0 ; i<n ; i++) {
			if(fastGet(i) == b) { return true; }
		}
		return false;
	}

	@Override
	public int indexOf(final boolean b) {
		final int n = size();
		for(int i=0 ; i<n ; i++) {
			if(fastGet(i) == b) { return i; }
		}
		return -1;
	}

	@Override
	public int lastIndexOf(final boolean b) {
		for(int i=size()-1 ; 0 <= i ; i--) {
			if(fastGet(i) == b) { return i; }
		}
		return -1;
	}

	@Override
	public boolean remove(final boolean b) {
		final int index = indexOf(b);
		if(index < 0) { return false; }
		removeAt(index);
		return true;
	}

	@Override
	public boolean containsAll(final BooleanCollection c) {
		// Only the distinct values of c matter, at most two. Each value found in this list is
		// struck from the set, and the scan stops once none remain; for c = [T,T,F] against
		// [F,F,T], the set empties at index 2.
		BooleanSet set = new MutableBooleanSet(c);
		if( set.isEmpty() ) { return true; }

		final int n = size();
		for(int i=0 ; i<n ; i++) {
			boolean changed = set.remove( fastGet(i) );
			if( changed && set.isEmpty() ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeAll(final BooleanCollection c) {
		final int size = size();
		if(size == 0) { return false; }

		BooleanSet set = new MutableBooleanSet(c);
		if( set.isEmpty() ) { return false; }

		// A set holding both values matches every element, so the whole list is cleared at once.
		if( set.size() == 2 ) {
			clear();
			return true;
		}

		// The first pass counts matches so the length of the final cut is known.
		int toRemove = 0;
		for(int i=0 ; i<size ; i++) {
			if( set.contains( fastGet(i) ) ) {
				toRemove++;
			}
		}
		if(toRemove == 0) { return false; }

		{
			// The second pass shifts kept elements forward in order, leaving leftovers in the last
			// toRemove slots, which are then cut. For [T,F,T,F] minus {F}: toRemove is 2, T and T
			// are written at 0 and 1, and removeRange(2, 2) leaves [T,T].
			int toIndex = 0;
			for(int i=0 ; i<size ; i++) {
				final boolean b = fastGet(i);
				if( ! set.contains(b) ) {
					fastSet(toIndex++, b);
				}
			}
		}

		removeRange(size-toRemove, toRemove);
		return true;
	}

	@Override
	public boolean retainAll(final BooleanCollection c) {
		// Retaining is done as removing the values held by the complemented copy of c's values.
		final BooleanSet bs = new MutableBooleanSet( c );
		bs.complement();
		return removeAll(bs);
	}


	@Override
	public int hashCode() {
		// Same formula as java.util.List.hashCode with Boolean hash values (1231 for true, 1237
		// for false), so a List<Boolean> with the same elements hashes equally.
		int result = 1;
		final int n = size();
		for(int i=0 ; i<n ; i++) {
			result = 31*result + (fastGet(i) ? 1231  : 1237 );
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality means same size and same values in order, compared against any BooleanList
		// through its get.
		if(obj == this) { return true; }
		if(!(obj instanceof BooleanList)) { return false; }
		final BooleanList other = (BooleanList) obj;
		if(size() != other.size()) { return false; }

		final int n = size();
		for(int i=0 ; i<n ; i++) {
			if(fastGet(i) != other.get(i)) { return false; }
		}
		return true;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		final int n=size();
		for(int i=0 ; i<n ; i++) {
			// A separator goes before every element except the first, detected by the buffer still
			// holding only the opening bracket.
			if(1 < sb.length()) { sb.append(", "); }
			sb.append( fastGet(i) );
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void reverse() {
		// Reorders a copy and writes it back over the same indices with setFrom, so the size never
		// changes.
		final boolean[] b = toArray();
		ArrayTools.reverse(b);
		setFrom(b);
	}

	@Override
	public void sort() {
		final boolean[] b = toArray();
		ArrayTools.sort(b);
		setFrom(b);
	}

	@Override
	public void permute( final Permutation p ) {
		if( ! p.isRearrangement() ) {
			throw new IllegalArgumentException("Only rearrangements are supported");
		}

		final boolean[] b = toArray();
		p.permute( b );
		setFrom(b);
	}

	/**
	 * Writes b over indices 0..size-1, so b must be at least as long as the list; toArray above
	 * always produces an array of exactly that length.
	 */
	private void setFrom(final boolean[] b) {
		final int n = size();
		for(int i=0 ; i<n ; i++) {
			fastSet(i, b[i]);
		}
	}


}
