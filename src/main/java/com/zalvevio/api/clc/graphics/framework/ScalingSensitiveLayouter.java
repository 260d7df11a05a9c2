package com.zalvevio.api.clc.graphics.framework;

/**
 * A node whose layout depends on the present scaling, and that can lay itself out for it.
 */
public interface ScalingSensitiveLayouter {

    /**
     * Lays out the node for the present scaling.
     *
     * @param ensureExactSize true when the size must be exact (for example when printing), so no
     *            later size change is expected
     */
    void doLayoutWithPresentScaling(boolean ensureExactSize);
}
