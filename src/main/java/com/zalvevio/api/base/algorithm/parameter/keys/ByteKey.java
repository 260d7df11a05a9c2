package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that holds Byte values, optionally bounded. Values and bounds are read as unsigned
 * (0..255). A null bound means that side is unbounded.
 */
public interface ByteKey extends Key<Byte> {
	Byte getMin();

	Byte getMax();
}
