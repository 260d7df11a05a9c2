/*
 * Pairs an iterate unit with the index of the channel it belongs to; both are fixed at
 * construction and only read afterwards.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;

public class IterateUnitForChannel<T> {
    private final int channelIndex;
    private final IterateUnit<T> iterateUnit;

    public IterateUnitForChannel(int channelIndex, IterateUnit<T> iterateUnit) {
        this.channelIndex = channelIndex;
        this.iterateUnit = iterateUnit;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public IterateUnit<T> getIterateUnit() {
        return iterateUnit;
    }
}
