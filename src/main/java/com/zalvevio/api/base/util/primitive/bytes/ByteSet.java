package com.zalvevio.api.base.util.primitive.bytes;

/**
 * A collection of distinct primitive bytes.
 */
public interface ByteSet extends ByteCollection {

	/**
	 * Replaces the set by its complement: the byte values not in it.
	 */
	void complement();

}
