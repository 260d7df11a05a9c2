package com.zalvevio.api.base.util.iterator;

/**
 * An iterator of primitive doubles.
 */
public interface DoubleIterator {

	boolean hasNext();

	double next();

}
