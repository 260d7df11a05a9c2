/*
 * Channel strategy that connects every output channel, shared through a single stateless default
 * instance.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import com.zalvevio.api.base.algorithm.OutputChannel;

public class DefaultImporterChannelStrategy implements ImporterChannelStrategy {

    public static final ImporterChannelStrategy DEFAULT_INSTANCE = new DefaultImporterChannelStrategy();

    @Override
    public boolean isConnectOutputChannel(OutputChannel<?> outputChannel) {
        return true;
    }
}
