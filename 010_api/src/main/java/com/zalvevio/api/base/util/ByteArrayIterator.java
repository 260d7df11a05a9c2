/*
 * Walks a byte array as boxed Byte values through a single cursor index. next advances the cursor,
 * and moveTo and getPosition expose it, so callers can jump to any offset and resume reading from
 * there.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

import java.util.NoSuchElementException;

class ByteArrayIterator implements MovableObjectIterator<Byte> {
	final byte[] bytes;
	ByteArrayIterator(final byte[] bytes) {
		this.bytes = bytes;
		this.index = 0;
	}

	@Override
	public boolean hasNext() {
		return index < bytes.length;
	}

	@Override
	public Byte next() {
		if (index == bytes.length) {
			throw new NoSuchElementException();
		}
		return bytes[index++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private int index;
	/**
	 * Accepts positions 0 through bytes.length inclusive. Moving to bytes.length just ends the
	 * iteration. For example, a 4-byte array accepts 4 but throws on 5.
	 */
	public void moveTo(final int position) {
		if (position < 0 || position > bytes.length) {
			throw new IndexOutOfBoundsException(strings[1] + bytes.length + strings[0] + position);
		}
		index = position;
	}
	public int getPosition() {
		return index;
	}

	private static final String[] strings = new String[] { "", "" };
}
