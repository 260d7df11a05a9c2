/*
 * Holds a set of bytes as a BitSet in which bit i is set exactly when the byte (byte) i is a
 * member, so indices run 0 to 255 by unsigned value. Constructors fill the bits, queries read
 * them, and every mutating method here throws UnsupportedOperationException. The package-level
 * bitSet field and the static helpers bitSetFrom, toInt and toByte are shared with MutableByteSet,
 * which overrides the mutators. Iteration and every conversion visit bits in ascending unsigned
 * order, so a negative byte such as -1 (bit 255) comes after 127.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.util.iterator.ByteIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ImmutableByteSet implements ByteSet {
	/**
	 * Count of distinct byte values; complement operations flip exactly bits 0 to 255.
	 */
	static final int SIZE = 256;

	public static final ByteSet EMPTY = new ImmutableByteSet();

	/**
	 * Package-level so MutableByteSet can change it and bitSetFrom can clone it directly.
	 */
	final BitSet bitSet;

	public ImmutableByteSet() {
		this.bitSet = new BitSet();
	}

	public ImmutableByteSet(byte value) {
		this.bitSet = new BitSet();
		this.bitSet.set(ImmutableByteSet.toInt(value));
	}

	public ImmutableByteSet(byte... values) {
		this.bitSet = new BitSet();
		for (byte b : values) {
			this.bitSet.set(ImmutableByteSet.toInt(b));
		}
	}

	public ImmutableByteSet(ByteCollection c) {
		this.bitSet = ImmutableByteSet.bitSetFrom(c);
	}

	public ImmutableByteSet(Collection<Byte> c) {
		this.bitSet = ImmutableByteSet.bitSetFrom(c);
	}

	@Override
	public boolean add(byte value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(ByteCollection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(byte value) {
		return this.bitSet.get(ImmutableByteSet.toInt(value));
	}

	@Override
	public boolean containsAll(ByteCollection c) {
		// bitSetFrom returns a fresh or cloned BitSet, so andNot leaves both sets unchanged; the
		// bits left over are the elements of c missing here, and none left means all of them are
		// present.
		BitSet other = ImmutableByteSet.bitSetFrom(c);
		other.andNot(this.bitSet);
		return other.isEmpty();
	}

	@Override
	public void complement() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteIterator iterator() {
		return new ByteIterator() {
			// Holds the next set bit, or -1 once nextSetBit finds none, which is what hasNext
			// tests.
			private int next = ImmutableByteSet.this.bitSet.nextSetBit(0);

			@Override
			public boolean hasNext() {
				return 0 <= this.next;
			}

			@Override
			public byte next() {
				byte result = ImmutableByteSet.toByte(this.next);
				this.next = ImmutableByteSet.this.bitSet.nextSetBit(this.next + 1);
				return result;
			}
		};
	}

	@Override
	public boolean remove(byte value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(ByteCollection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(ByteCollection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return this.bitSet.isEmpty();
	}

	@Override
	public int size() {
		return this.bitSet.cardinality();
	}

	@Override
	public byte[] toArray() {
		byte[] result = new byte[this.size()];
		if (0 < result.length) {
			// Each element is found by searching past the previous one's unsigned index. For bits
			// {5, 200}, result[0] is 5, then nextSetBit(6) gives 200, stored as -56; toInt(-56)
			// turns it back into 200 for the next search.
			result[0] = ImmutableByteSet.toByte(this.bitSet.nextSetBit(0));
			for (int i = 1; i < result.length; i++) {
				result[i] = ImmutableByteSet.toByte(this.bitSet.nextSetBit(ImmutableByteSet.toInt(result[i - 1]) + 1));
			}
		}
		return result;
	}

	@Override
	public List<Byte> toList() {
		int size = this.size();
		List<Byte> result = new ArrayList<Byte>(size);
		ImmutableByteSet.fillCollection(this.bitSet, result);
		return result;
	}

	@Override
	public Set<Byte> toSet() {
		int size = this.size();
		Set<Byte> result = new LinkedHashSet<Byte>(size);
		ImmutableByteSet.fillCollection(this.bitSet, result);
		return result;
	}

	/**
	 * Adds one element per set bit in ascending unsigned order; for a LinkedHashSet that order is
	 * also the set's iteration order.
	 */
	static void fillCollection(BitSet bitSet, Collection<Byte> collection) {
		int size = bitSet.cardinality();
		if (0 < size) {
			int offset = 0;
			for (int i = 0; i < size; i++) {
				int bit = bitSet.nextSetBit(offset);
				collection.add(ImmutableByteSet.toByte(bit));
				offset = bit + 1;
			}
		}
	}

	// Utility
	static BitSet bitSetFrom(ByteCollection c) {
		if (c instanceof ImmutableByteSet) {
			// Cloned so callers may change the result without touching the other set's bits.
			return (BitSet) ((ImmutableByteSet) c).bitSet.clone();
		} else {
			BitSet result = new BitSet();
			ByteIterator it = c.iterator();
			while (it.hasNext()) {
				result.set(ImmutableByteSet.toInt(it.next()));
			}
			return result;
		}
	}

	static BitSet bitSetFrom(Collection<Byte> c) {
		BitSet result = new BitSet();
		for (Byte b : c) {
			result.set(ImmutableByteSet.toInt(b.byteValue()));
		}
		return result;
	}

	static int toInt(byte b) {
		// Masks off sign extension so negative bytes map into 128 to 255: -1 becomes 255 and -128
		// becomes 128.
		return b & 0xff;
	}

	static byte toByte(int i) {
		// Narrowing cast that reverses toInt, for example 200 becomes -56.
		return (byte) i;
	}
}
