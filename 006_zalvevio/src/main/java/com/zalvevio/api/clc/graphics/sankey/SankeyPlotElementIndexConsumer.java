/*
 * Callback that takes a single int element index, so it can be passed as a lambda.
 */
package com.zalvevio.api.clc.graphics.sankey;

@FunctionalInterface
public interface SankeyPlotElementIndexConsumer {

    void accept(int elementIndex);
    
}
