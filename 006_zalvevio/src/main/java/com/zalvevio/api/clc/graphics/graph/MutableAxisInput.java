/*
 * An axis input whose title can be set with a mutation context, and which reports itself mutable
 * by default.
 */
package com.zalvevio.api.clc.graphics.graph;

public interface MutableAxisInput extends AxisInput {
    public default boolean isActuallyMutable() {
        return true;
    }

    public void setTitle(final String title, PlotMutationContext mutationContext);
}
