package com.zalvevio.plugins.editors.graphics.alignment;

/**
 * A node whose name labels stand left of its own bounds. The layouts that hold it widen their
 * left edge to the offset it gives.
 */
public interface ColumnBoundNode {

    /**
     * The smallest x offset of the node's labels, 0 or less.
     */
    double getMinLabelOffset();
}
