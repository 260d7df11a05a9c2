package com.zalvevio.api.base.util.iterator;

/**
 * A char iterator that can be moved to any position.
 */
public interface MovableCharIterator extends CharIterator, MovableIterator {

}
