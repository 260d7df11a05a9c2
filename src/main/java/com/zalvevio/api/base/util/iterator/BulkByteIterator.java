package com.zalvevio.api.base.util.iterator;

/**
 * A movable byte iterator that can also copy many bytes at a time.
 *
 * @see AbstractBulkByteIterator
 */
public interface BulkByteIterator extends MovableByteIterator {

	/**
	 * Fills the buffer from the current position, as far as the iterator reaches.
	 *
	 * @return the number of bytes written.
	 */
	int fill(byte[] buffer);

	/**
	 * Writes up to count bytes into buffer from offset, as far as the iterator reaches.
	 *
	 * @return the number of bytes written.
	 */
	int fill(byte[] buffer, int offset, int count);

}
