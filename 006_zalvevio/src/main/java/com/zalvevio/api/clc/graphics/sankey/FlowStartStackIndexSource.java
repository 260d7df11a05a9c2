package com.zalvevio.api.clc.graphics.sankey;

/**
 * For flow types requiring a starting stack index.
 */
public interface FlowStartStackIndexSource {
    int getFlowStartStackIndex();
}
