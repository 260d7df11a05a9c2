package com.zalvevio.api.base.util.iterator;

/**
 * A boolean iterator that can be moved to any position.
 */
public interface MovableBooleanIterator extends BooleanIterator, MovableIterator {

}
