package com.zalvevio.api.clc.base.workflow.control.importer;

import com.zalvevio.api.base.algorithm.OutputChannel;

/**
 * Provides the strategy for selecting which channel to connect to given the possible output-channels.
 */
public interface ImporterChannelStrategy {

    /**
     * True means this output channel gets connected.
     */
    public boolean isConnectOutputChannel(OutputChannel<?> outputChannel);
}
