package com.zalvevio.api.base.util.iterator;

/**
 * A double iterator that can be moved to any position.
 */
public interface MovableDoubleIterator extends DoubleIterator, MovableIterator {

}
