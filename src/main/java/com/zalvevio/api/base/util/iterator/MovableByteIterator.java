package com.zalvevio.api.base.util.iterator;

/**
 * A byte iterator that can be moved to any position.
 */
public interface MovableByteIterator extends ByteIterator, MovableIterator {

}
