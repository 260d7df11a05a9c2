package com.zalvevio.api.clc.base.workflow.channel;

/**
 * An algorithm implementing this interface will notify registered listeners
 * of channel changes. Clients can check whether an algorithm is a
 * {@link DynamicChannelAlgo} and, if so, attach a listener to know when
 * channels change.
 *
 * All extensions of {@link ChannelModifyingAlgo} are instances of
 * {@link DynamicChannelAlgo}. {@link DynamicChannelRuntimeAlgo} is a
 * sub-interface that defaults to NO channel changes.
 *
 */
public interface DynamicChannelAlgo {

    /**
     * Implementations may ignore registration entirely, as DynamicChannelRuntimeAlgo does by
     * default, so a listener is not guaranteed to be called.
     */
    void addChannelModificationListener(ChannelModificationListener channelModificationListener);

    void removeChannelModificationListener(ChannelModificationListener channelModificationListener);
}
