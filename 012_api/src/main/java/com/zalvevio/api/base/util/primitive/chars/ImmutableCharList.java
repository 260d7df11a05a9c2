/*
 * Holds a fixed list of chars in an array whose length is the size. Reads come from
 * AbstractCharList through fastGet; the hooks that would change the array throw
 * UnsupportedOperationException, so inherited add, set, remove and clear fail too, even clear on
 * an empty list. hashCode and toString use Arrays, which gives the same hash formula and the same
 * bracketed, comma-separated format as the inherited versions.
 */
package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.iterator.CharIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

final class ImmutableCharList extends AbstractCharList implements CharList, CharArrayAccess {
	/**
	 * Shared empty instance returned by the CharCollections factories for empty input.
	 */
	static final ImmutableCharList EMPTY = new ImmutableCharList();

	final char[] array;

	ImmutableCharList() {
		this.array = new char[0];
	}

	ImmutableCharList(char value) {
		this.array = new char[] { value };
	}

	ImmutableCharList(char[] values, boolean clone) {
		// With clone false the list shares the caller's array, so changes made to it afterwards
		// show through the list.
		this.array = clone ? values.clone() : values;
	}

	ImmutableCharList(Collection<Character> c) {
		// Sized from c.size() and filled in c's iteration order.
		this.array = new char[c.size()];
		Iterator<Character> it = c.iterator();
		for (int i = 0; i < this.array.length; i++) {
			this.array[i] = it.next().charValue();
		}
	}

	ImmutableCharList(CharCollection c) {
		this.array = new char[c.size()];
		CharIterator it = c.iterator();
		for (int i = 0; i < this.array.length; i++) {
			this.array[i] = it.next();
		}
	}

	@Override
	public char[] array() {
		// Returns the backing array itself, which addAll's fast path copies from when this list is
		// the source.
		return this.array;
	}

	@Override
	protected char fastGet(final int index) {
		return this.array[index];
	}

	@Override
	public int size() {
		return this.array.length;
	}

	@Override
	public char[] toArray() {
		// A copy, so changes to the result never reach this list.
		return this.array.clone();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.array);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.array);
	}

	// AbstractCharList
	@Override
	protected void removeRange(int start, int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void addRange(int start, int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void fastSet(int index, char value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sort() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reverse() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void permute(Permutation p) {
		throw new UnsupportedOperationException();
	}
}
