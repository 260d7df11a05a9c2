/*
 * Input for an axis of named items, where item idx defaults to x = idx.
 */
package com.zalvevio.api.clc.graphics.graph;

public interface DiscreteAxisInput extends AxisInput {
    public int getItemCount();
    public String getItemName(final int idx);
    public default double getX(final int idx) {
        return idx;
    }
}
