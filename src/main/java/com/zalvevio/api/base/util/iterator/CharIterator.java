package com.zalvevio.api.base.util.iterator;

/**
 * An iterator of primitive chars.
 */
public interface CharIterator {

	boolean hasNext();

	char next();

}
