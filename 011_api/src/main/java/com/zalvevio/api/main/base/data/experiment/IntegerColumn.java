package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

/**
 * A Column of Integer that also gives primitive access, so callers can read values without boxing
 * each one.
 */
public interface IntegerColumn extends Column<Integer> {

	/**
	 * Get a movable iterator for the primitive integer type.
	 * @return A movable iterator for the primitive integer type.
	 */
	public MovableIntegerIterator getMovableIntegerIterator();

	/**
	 * Get the values of the column as an integer array
	 * @return The values of the column as an integer array
	 */
	public int[] toIntegerArray();

}
