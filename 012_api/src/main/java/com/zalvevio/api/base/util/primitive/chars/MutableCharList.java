/*
 * Stores chars in a growable array whose first size slots hold the list, supplying the primitive
 * hooks that AbstractCharList builds its operations on. addRange opens a gap and removeRange
 * closes one by shifting the tail, and the opened slots are filled afterwards through fastSet.
 * Slots at or past size may still hold stale values.
 */
package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.CharIterator;

import java.util.Collection;
import java.util.Iterator;

final class MutableCharList extends AbstractCharList implements CharList, CharArrayAccess {
	private int size;
	private char[] array;

	public MutableCharList() {
		array = new char[10];
	}
	public MutableCharList(final char value ) {
		array = new char[11];
		array[0] = value;
		size  = 1;
	}
	public MutableCharList( final char[] values ) {
		size = values.length;
		// Starts with about 10% spare room, computed in long and clamped to Integer.MAX_VALUE: 20
		// values give capacity 22, while 5 give 5 because the division truncates.
		final int capacity = (int)Math.min(((long)size) * 110L/100L, (long)Integer.MAX_VALUE);
		array = new char[capacity];
		System.arraycopy(values, 0, array, 0, values.length);
	}
	public MutableCharList( final CharCollection c ) {
		size = c.size();
		final int capacity = (int)Math.min(((long)size) * 110L/100L, (long)Integer.MAX_VALUE);
		array = new char[capacity];
		final CharIterator it = c.iterator();
		for( int i = 0; i < size; ++i )
		  array[i] = it.next();
	}
	public MutableCharList( final Collection<Character> c ) {
		size = c.size();
		final int capacity = (int)Math.min(((long)size) * 110L/100L, (long)Integer.MAX_VALUE);
		array = new char[capacity];
		final Iterator<Character> it = c.iterator();
		for( int i = 0; i < size; ++i )
			array[i] = it.next();
	}

	@Override
	public char[] array() {
		// Returns the backing array itself, which may be longer than size(); only the first size()
		// entries are elements.
		return array;
	}
	@Override
	protected void removeRange(int start, int size) {
		if( size == 0 )
			return;
		// don't need to move anything if we are removing from the end
		if( start + size < this.size)
			System.arraycopy(array, start+size, array, start, this.size - (start + size) );
		this.size -= size;
	}
	@Override
	protected void addRange(int start, int size) {
		if( size == 0 )
			return;
		ensureCapacity( this.size + size );
		// don't need to move anything when we're adding at the end
		if( start < this.size )
			System.arraycopy(array, start, array, start + size, this.size - start);
		this.size += size;
	}
	@Override
	protected char fastGet(int index) {
		return array[index];
	}
	@Override
	protected void fastSet(int index, char value) {
		array[index] = value;
	}
	@Override
	public char[] toArray() {
		return ArrayTools.getSubArray(array, 0, size);
	}

	@Override
	public int size() {
		return size;
	}

	private void ensureCapacity( final int capacity ) {
		if( array.length < capacity ) {
			// Grows to the larger of the need and half again plus one: length 10 needing 11
			// becomes max(11, 16) = 16, so repeated single adds copy only now and then.
			array = ArrayTools.newLength(array, Math.max(capacity,3*array.length/2+1));
		}
	}
}
