package com.zalvevio.api.free.datatypes;

import java.util.List;

/**
 * The interface to implement if you want to listen for
 * changes to a clc-stack.
 */
public interface ClcStackListener<E> {
    /**
     * Invoked after the content of the stack changed.
     *
     * @param newContent the new content of the stack
     */
    void update(List<E> newContent);
}
