/*
 * Connects an output channel only when its class key equals the class key of one of the channel
 * descriptions given at construction.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;

import java.util.Arrays;
import java.util.Collection;

public class GivenChannelsImporterChannelStrategy implements ImporterChannelStrategy {

    private final Collection<ChannelDescription<?>> channelDescriptions;

    public GivenChannelsImporterChannelStrategy(Collection<ChannelDescription<?>> channelDescriptions) {
        this.channelDescriptions = channelDescriptions;
    }

    public GivenChannelsImporterChannelStrategy(ChannelDescription<?>... channelDescriptions) {
        // Arrays.asList keeps the varargs array as a fixed-size list.
        this(Arrays.asList(channelDescriptions));
    }

    @Override
    public boolean isConnectOutputChannel(OutputChannel<?> outputChannel) {
        String classKey = outputChannel.getClassKey();

        // Linear scan that returns on the first match; an empty description collection makes every
        // channel be rejected.
        for (ChannelDescription<?> channelDescription : channelDescriptions) {
            String classKeyForDescription = channelDescription.getClassKey();

            if (classKeyForDescription.equals(classKey)) {
                return true;
            }
        }

        return false;
    }
}
