package com.zalvevio.api.base.util.iterator;

/**
 * An iterator of primitive bytes.
 */
public interface ByteIterator {

	boolean hasNext();

	byte next();

}
