package com.zalvevio.api.base.util.primitive.bools;

/**
 * A boolean collection backed by an array that can be read and written directly.
 */
public interface BooleanArrayAccess {

	/**
	 * @return the backing array itself, not a copy. It may be longer than the collection; the
	 *         entries past its size are not meaningful.
	 */
	boolean[] array();

}
