package com.zalvevio.api.base.util.iterator;

/**
 * An iterator of primitive booleans.
 */
public interface BooleanIterator {

	boolean hasNext();

	boolean next();

}
