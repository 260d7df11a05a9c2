/*
 * Implements the public char list operations on four hooks that subclasses supply: fastGet and
 * fastSet read and write a slot without bounds checks, addRange opens a gap of slots and
 * removeRange closes one. Public methods check indices first and then use the hooks; an insert
 * opens its slots before writing them. Bulk removal compacts the kept chars to the front in place
 * and then trims the tail in one removeRange. reverse, sort and permute copy the chars out,
 * rearrange the copy and write it back over the same slots.
 */
package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.CharIterator;
import com.zalvevio.api.base.util.iterator.MovableCharIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class AbstractCharList implements CharList {

	/**
	 * Unchecked write; callers guarantee 0 <= index < size().
	 */
	protected abstract void fastSet(int index, char value);

	protected abstract char fastGet(int index);

	/**
	 * The second argument is a count of slots, not an end index.
	 */
	protected abstract void removeRange(int start, int size);

	/**
	 * Opens size slots at start, moving later chars up; the new slots hold unspecified values
	 * until written with fastSet.
	 */
	protected abstract void addRange(int start, int size);

	@Override
	public abstract int size();

	// Basics

	protected final void outOfBounds(int index) {
		throw new IndexOutOfBoundsException("index " + index + " is out of bounds with list of size " + this.size());
	}

	@Override
	public char get(int index) {
		if (index < 0 || this.size() <= index) {
			this.outOfBounds(index);
		}
		return this.fastGet(index);
	}

	@Override
	public char set(int index, char value) {
		if (index < 0 || this.size() <= index) {
			this.outOfBounds(index);
		}
		char result = this.fastGet(index);
		this.fastSet(index, value);
		return result;
	}

	@Override
	public void clear() {
		this.removeRange(0, this.size());
	}

	@Override
	public boolean isEmpty() {
		return this.size() == 0;
	}

	@Override
	public boolean add(char value) {
		int size = this.size();
		// Opens one slot at the old end and fills it, so size grows before the write.
		this.addRange(size, 1);
		this.fastSet(size, value);
		return true;
	}

	@Override
	public void add(int index, char value) {
		// Unlike get and set, index equal to size is allowed here and appends.
		if (index < 0 || this.size() < index) {
			this.outOfBounds(index);
		}
		this.addRange(index, 1);
		this.fastSet(index, value);
	}

	@Override
	public char removeAt(int index) {
		char result = this.fastGet(index);
		this.removeRange(index, 1);
		return result;
	}

	@Override
	public MovableCharIterator iterator() {
		return new MovableCharIterator() {
			// Size is read once when the iterator is made, so hasNext does not see later changes
			// in length.
			private final int size = AbstractCharList.this.size();
			private int index = 0;

			@Override
			public boolean hasNext() {
				return this.index < this.size;
			}

			@Override
			public char next() {
				return AbstractCharList.this.fastGet(this.index++);
			}

			@Override
			public int getPosition() {
				return this.index;
			}

			@Override
			public void moveTo(int position) {
				this.index = position;
			}
		};
	}

	@Override
	public void addAll(int index, CharCollection c) {
		int size = this.size();
		if (index < 0 || size < index) {
			this.outOfBounds(index);
		}
		final int n = c.size();
		if (n == 0) {
			return;
		}
		this.addRange(index, n);
		// When both sides expose their backing arrays, the first n chars of c's array are copied
		// straight into the gap just opened.
		if (this instanceof CharArrayAccess && c instanceof CharArrayAccess) {
			final char[] src = ((CharArrayAccess) c).array();
			final CharArrayAccess dst = (CharArrayAccess) this;
			System.arraycopy(src, 0, dst.array(), index, n);
		} else {
			// Otherwise the gap is filled in c's iteration order, index advancing one slot per
			// char.
			CharIterator it = c.iterator();
			while (it.hasNext()) {
				this.fastSet(index++, it.next());
			}
		}
	}

	// Converting
	@Override
	public char[] toArray() {
		final char[] result = new char[this.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.fastGet(i);
		}
		return result;
	}

	@Override
	public List<Character> toList() {
		int size = this.size();
		List<Character> result = new ArrayList<Character>(size);
		for (int i = 0; i < size; i++) {
			result.add(Character.valueOf(this.fastGet(i)));
		}
		return result;
	}

	@Override
	public Set<Character> toSet() {
		int size = this.size();
		Set<Character> result = new LinkedHashSet<Character>(size);
		for (int i = 0; i < size; i++) {
			result.add(this.fastGet(i));
		}
		return result;
	}

	@Override
	public CharList subList(int start, int end) {
		// Shortcut
		if (start == 0 && end == this.size()) {
			return this;
		}
		if (end < start) {
			throw new IllegalArgumentException("end (" + end + ") less than start (" + start + ")");
		}
		if (start < 0) {
			this.outOfBounds(start);
		}
		if (this.size() < end) {
			this.outOfBounds(end);
		}
		return new SubCharList(this, start, end);
	}

	@Override
	public boolean addAll(CharCollection c) {
		this.addAll(this.size(), c);
		// Reports true whenever c has elements, since each one is inserted.
		return !c.isEmpty();
	}

	@Override
	public boolean contains(char value) {
		int n = this.size();
		for (int i = 0; i < n; i++) {
			if (this.fastGet(i) == value) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int indexOf(char value) {
		int n = this.size();
		for (int i = 0; i < n; i++) {
			if (this.fastGet(i) == value) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(char value) {
		for (int i = this.size() - 1; 0 <= i; i--) {
			if (this.fastGet(i) == value) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean remove(char value) {
		int index = this.indexOf(value);
		if (index < 0) {
			return false;
		}
		this.removeAt(index);
		return true;
	}

	@Override
	public boolean containsAll(CharCollection c) {
		// Crosses wanted chars off a set copied from c and succeeds as soon as the set is empty:
		// for list [a, b, a] and c = {a, b}, a then b are removed and the result is true.
		CharSet set = new MutableCharSet(c);
		if (set.isEmpty()) {
			return true;
		}
		int n = this.size();
		for (int i = 0; i < n; i++) {
			boolean changed = set.remove(this.fastGet(i));
			if (changed && set.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeAll(CharCollection c) {
		int size = this.size();
		if (size == 0) {
			return false;
		}
		CharSet set = new MutableCharSet(c);
		if (set.isEmpty()) {
			return false;
		}
		// First pass counts how many chars will go, so a list with none to remove is left
		// untouched.
		int toRemove = 0;
		for (int i = 0; i < size; i++) {
			if (set.contains(this.fastGet(i))) {
				toRemove++;
			}
		}
		if (toRemove == 0) {
			return false;
		}
		// Second pass moves kept chars to the front, then trims the leftover tail: [a, b, c, b]
		// without {b} becomes [a, c, c, b], then removeRange(2, 2) gives [a, c].
		int toIndex = 0;
		char b;
		for (int i = 0; i < size; i++) {
			b = this.fastGet(i);
			if (!set.contains(b)) {
				this.fastSet(toIndex++, b);
			}
		}
		this.removeRange(toIndex, toRemove);
		return true;
	}

	@Override
	public boolean retainAll(CharCollection c) {
		int size = this.size();
		if (size == 0) {
			return false;
		}
		CharSet set = new MutableCharSet(c);
		if (set.isEmpty()) {
			// An empty c means nothing is kept, so the whole list is cleared; the list had
			// elements here, so this returns true.
			this.clear();
			return 0 < size;
		}
		int toRemove = 0;
		for (int i = 0; i < size; i++) {
			if (!set.contains(this.fastGet(i))) {
				toRemove++;
			}
		}
		if (toRemove == 0) {
			return false;
		}
		int toIndex = 0;
		char b;
		for (int i = 0; i < size; i++) {
			b = this.fastGet(i);
			if (set.contains(b)) {
				this.fastSet(toIndex++, b);
			}
		}
		this.removeRange(toIndex, toRemove);
		return true;
	}

	// Object
	@Override
	public int hashCode() {
		int result = 1;
		int n = this.size();
		for (int i = 0; i < n; i++) {
			// Polynomial hash with factor 31, each char widened to its int value: [a] gives 31 * 1
			// + 97 = 128.
			result = 31 * result + this.fastGet(i);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Any CharList with the same chars in the same order is equal, whatever its
		// implementation.
		if (!(obj instanceof CharList)) {
			return false;
		}
		CharList other = (CharList) obj;
		if (this.size() != other.size()) {
			return false;
		}
		int n = this.size();
		for (int i = 0; i < n; i++) {
			if (this.fastGet(i) != other.get(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		int n = this.size();
		for (int i = 0; i < n; i++) {
			// A length above one means at least one char already follows the opening bracket, so a
			// separator is needed.
			if (1 < sb.length()) {
				sb.append(", ");
			}
			sb.append(this.fastGet(i));
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void reverse() {
		char[] b = this.toArray();
		ArrayTools.reverse(b);
		this.setFrom(b);
	}

	@Override
	public void sort() {
		char[] b = this.toArray();
		Arrays.sort(b);
		this.setFrom(b);
	}

	@Override
	public void permute(Permutation p) {
		// Only a rearrangement is accepted, because the result is written back over the same
		// number of slots.
		if (!p.isRearrangement()) {
			throw new IllegalArgumentException("Only rearrangements are supported");
		}
		char[] b = this.toArray();
		p.permute(b);
		this.setFrom(b);
	}

	// Utilities
	private void setFrom(char[] b) {
		// Overwrites the current slots in order; b must hold at least size() chars.
		int n = this.size();
		for (int i = 0; i < n; i++) {
			this.fastSet(i, b[i]);
		}
	}
}
