package com.zalvevio.api.clc.base.workflow.channel;

/**
 * A {@link DynamicChannelAlgo} whose listener registration does nothing by
 * default, so no channel modifications are reported unless an implementation
 * overrides these methods.
 *
 */
public interface DynamicChannelRuntimeAlgo extends DynamicChannelAlgo {

    /**
     * The listener is discarded, so nothing is ever notified unless an implementing class
     * overrides this method.
     */
    default public void addChannelModificationListener(ChannelModificationListener listener) {

    }

    default public void removeChannelModificationListener(ChannelModificationListener listener) {

    }

}
