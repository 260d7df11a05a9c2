package com.zalvevio.api.base.util.iterator;

import java.util.Iterator;

/**
 * An iterator of objects that can be moved to any position.
 */
public interface MovableObjectIterator<T> extends Iterator<T>, MovableIterator {

}
