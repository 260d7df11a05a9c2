package com.zalvevio.api.base.util.primitive.bools;

/**
 * A collection of distinct primitive booleans.
 */
public interface BooleanSet extends BooleanCollection {

	/**
	 * Replaces the set by its complement: the boolean values not in it.
	 */
	void complement();

}
