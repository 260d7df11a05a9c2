package com.zalvevio.api.base.util.iterator;

/**
 * A int iterator that can be moved to any position.
 */
public interface MovableIntegerIterator extends IntegerIterator, MovableIterator {

}
