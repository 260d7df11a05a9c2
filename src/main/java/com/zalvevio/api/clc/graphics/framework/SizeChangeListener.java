package com.zalvevio.api.clc.graphics.framework;

/**
 * Told when the size of a root drawing node changes.
 */
public interface SizeChangeListener {

    void sizeChanged();
}
