package com.zalvevio.api.clc.base.workflow.channel;

import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * This interface should not be implemented by user code, it is only public
 * for users to access the channels before and after a modification.
 *
 * An algorithm implemented in {@link ChannelModifyingAlgo} extensions or their
 * children may add or remove channels. Interested parties are notified about
 * such changes through a {@link ChannelModificationEvent}.
 *
 * The same applies for input and output channels.
 *
 */
public interface ChannelModificationEvent {

    /**
     * @return a list of all input channels as they were before this
     * modification event occurred.
     */
    List<? extends InputChannel<? extends ClcObject>> getInputChannelsBefore();

    /**
     * @return a list of all input channels after this modification event
     * occurred.
     */
    List<? extends InputChannel<? extends ClcObject>> getInputChannelsAfter();

    /**
     * @return a list of all output channels as they were before this
     * modification event occurred.
     */
    List<? extends OutputChannel<? extends ClcObject>> getOutputChannelsBefore();

    /**
     * @return a list of all output channels after this modification event
     * occurred.
     */
    List<? extends OutputChannel<? extends ClcObject>> getOutputChannelsAfter();

}
