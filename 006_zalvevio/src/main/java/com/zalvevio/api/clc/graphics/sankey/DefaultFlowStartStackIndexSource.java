/*
 * Supplies a fixed flow start stack index of 0 to every caller; DEFAULT_INSTANCE can be shared
 * because the class holds no state.
 */
package com.zalvevio.api.clc.graphics.sankey;

public class DefaultFlowStartStackIndexSource implements FlowStartStackIndexSource {

    public static final int DEFAULT_FLOW_START_STACK_INDEX = 0;

    public static final FlowStartStackIndexSource DEFAULT_INSTANCE = new DefaultFlowStartStackIndexSource();

    @Override
    public int getFlowStartStackIndex() {
        return DEFAULT_FLOW_START_STACK_INDEX;
    }
}
