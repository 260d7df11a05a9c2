/*
 * Adds mutation to ImmutableByteSet by changing the inherited BitSet in place. Each bulk operation
 * first builds a BitSet of the bits it would change, so an empty one lets it return false without
 * touching the set.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import java.util.BitSet;
import java.util.Collection;

final class MutableByteSet extends ImmutableByteSet {
	public MutableByteSet() {
		super();
	}

	public MutableByteSet(byte value) {
		super(value);
	}

	public MutableByteSet(byte... values) {
		super(values);
	}

	public MutableByteSet(ByteCollection c) {
		super(c);
	}

	public MutableByteSet(Collection<Byte> c) {
		super(c);
	}

	@Override
	public boolean add(byte value) {
		int index = ImmutableByteSet.toInt(value);
		// True only when the bit was clear before, so adding a byte already present returns false.
		boolean result = !this.bitSet.get(index);
		this.bitSet.set(index);
		return result;
	}

	@Override
	public boolean addAll(ByteCollection c) {
		// Keeps only the bits of c not yet present; if there are none, nothing would be added.
		BitSet other = ImmutableByteSet.bitSetFrom(c);
		other.andNot(this.bitSet);
		if (other.isEmpty()) {
			return false;
		}
		this.bitSet.or(other);
		return true;
	}

	@Override
	public void complement() {
		// Flips only 0 to 255, the whole byte range, so the complement of {0} holds 255 members.
		this.bitSet.flip(0, MutableByteSet.SIZE);
	}

	@Override
	public boolean remove(byte value) {
		int index = ImmutableByteSet.toInt(value);
		boolean result = this.bitSet.get(index);
		this.bitSet.clear(index);
		return result;
	}

	@Override
	public boolean removeAll(ByteCollection c) {
		BitSet other = ImmutableByteSet.bitSetFrom(c);
		other.and(this.bitSet);
		if (other.isEmpty()) {
			return false;
		}
		this.bitSet.andNot(other);
		return true;
	}

	@Override
	public boolean retainAll(ByteCollection c) {
		BitSet other = ImmutableByteSet.bitSetFrom(c);
		// Complementing c within the byte range and intersecting with this set gives exactly the
		// members to drop.
		other.flip(0, MutableByteSet.SIZE);
		other.and(this.bitSet);
		if (other.isEmpty()) {
			return false;
		}
		this.bitSet.andNot(other);
		return true;
	}

	@Override
	public void clear() {
		this.bitSet.clear();
	}
}
