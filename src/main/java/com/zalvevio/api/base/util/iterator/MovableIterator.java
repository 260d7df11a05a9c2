package com.zalvevio.api.base.util.iterator;

/**
 * An iterator over positions 0, 1, 2, ... that can be moved to any position.
 */
public interface MovableIterator {

	boolean hasNext();

	/**
	 * Moves the iterator, so the next value read is the one at the given position.
	 */
	void moveTo(int position);

	/**
	 * @return the position of the next value read.
	 */
	int getPosition();

}
