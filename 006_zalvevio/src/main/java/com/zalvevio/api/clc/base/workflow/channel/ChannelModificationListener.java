package com.zalvevio.api.clc.base.workflow.channel;

/**
 * Called synchronously by ChannelModifyingAlgo. Exceptions thrown here are logged and do not reach
 * the code that changed the channels.
 */
public interface ChannelModificationListener {

    /**
     * Will be called from within whichever method was triggering the
     * modification of the channels.
     *
     * @param channelModificationEvent the channels before and after the modification
     */
    void onChannelModifications(ChannelModificationEvent channelModificationEvent);
}
