package com.zalvevio.api.base.util.iterator;

/**
 * An iterator of primitive ints.
 */
public interface IntegerIterator {

	boolean hasNext();

	int next();

}
