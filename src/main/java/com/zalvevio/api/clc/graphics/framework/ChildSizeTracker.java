package com.zalvevio.api.clc.graphics.framework;

/**
 * A node that must lay itself out again when the size of one of its children changes.
 */
public interface ChildSizeTracker {

    void sizeOfChildChanged(ChildDrawingNode child);
}
