/*
 * Stores a growable list of bytes in an array whose first size entries are the elements; the rest
 * is spare capacity. It overrides the four AbstractByteList hooks: addRange opens a gap and
 * removeRange closes one by shifting the tail, while fastGet and fastSet access slots without
 * checks. array() hands out the backing array itself, spare capacity included.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.ByteIterator;

import java.util.Collection;
import java.util.Iterator;

final class MutableByteList extends AbstractByteList implements ByteList, ByteArrayAccess {
	private byte[] array;
	private int size;

	public MutableByteList() {
		this.array = new byte[10];
	}

	public MutableByteList(byte value) {
		this.array = new byte[11];
		this.array[0] = value;
		this.size = 1;
	}

	public MutableByteList(byte[] values) {
		this.size = values.length;
		// Leaves about 10% spare room, computed in long so the multiply cannot overflow int: 100
		// elements give capacity 110. An empty source gives capacity 0, and the first add then
		// grows it.
		int capacity = (int) Math.min((this.size * 110L) / 100L, Integer.MAX_VALUE);
		this.array = new byte[capacity];
		System.arraycopy(values, 0, this.array, 0, values.length);
	}

	public MutableByteList(ByteCollection c) {
		this.size = c.size();
		int capacity = (int) Math.min((this.size * 110L) / 100L, Integer.MAX_VALUE);
		this.array = new byte[capacity];
		ByteIterator it = c.iterator();
		for (int i = 0; i < this.size; i++) {
			this.array[i] = it.next();
		}
	}

	public MutableByteList(Collection<Byte> c) {
		this.size = c.size();
		int capacity = (int) Math.min((this.size * 110L) / 100L, Integer.MAX_VALUE);
		this.array = new byte[capacity];
		Iterator<Byte> it = c.iterator();
		for (int i = 0; i < this.size; i++) {
			this.array[i] = it.next().byteValue();
		}
	}

	@Override
	public byte[] array() {
		return this.array;
	}

	@Override
	protected void removeRange(int start, int size) {
		if (size == 0) {
			return;
		}
		// Shifts the tail left over the removed slots; when the range reaches the end, shrinking
		// size is enough.
		if (start + size < this.size) {
			System.arraycopy(this.array, start + size, this.array, start, this.size - (start + size));
		}
		this.size -= size;
	}

	@Override
	protected void addRange(int start, int size) {
		if (size == 0) {
			return;
		}
		// Shifts the tail right to open a gap of size slots at start; the gap keeps stale bytes
		// until the caller fills it through fastSet.
		this.ensureCapacity(this.size + size);
		if (start < this.size) {
			System.arraycopy(this.array, start, this.array, start + size, this.size - start);
		}
		this.size += size;
	}

	@Override
	protected byte fastGet(int index) {
		return this.array[index];
	}

	@Override
	protected void fastSet(int index, byte value) {
		this.array[index] = value;
	}

	@Override
	public byte[] toArray() {
		return ArrayTools.getSubArray(this.array, 0, this.size);
	}

	@Override
	public int size() {
		return this.size;
	}

	private void ensureCapacity(int capacity) {
		if (this.array.length < capacity) {
			// Grows to 1.5 times plus one, or to the requested capacity if that is larger: length
			// 10 becomes 16, and length 0 becomes 1.
			this.array = ArrayTools.newLength(this.array, Math.max(capacity, (3 * this.array.length) / 2 + 1));
		}
	}
}
