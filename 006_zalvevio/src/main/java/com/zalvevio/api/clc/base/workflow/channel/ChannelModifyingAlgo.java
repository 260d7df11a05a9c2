/*
 * Adds change notification to an Algo's channel lists by bracketing every channel add or remove
 * between increaseChannelEventCount and decreaseChannelEventCount. The outermost increase takes a
 * snapshot of the input and output channels, and nested calls only raise a counter, so a compound
 * edit produces one event. When the counter returns to zero the channels are copied again, and if
 * the two snapshots differ in class key or name at any position, each registered listener receives
 * an event holding both versions. All calls within one bracket must come from the thread that
 * opened it.
 */
package com.zalvevio.api.clc.base.workflow.channel;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class ChannelModifyingAlgo extends Algo
        implements DynamicChannelAlgo {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ChannelModifyingAlgo.class);

    /**
     * Listeners are kept in registration order and duplicates are kept, so a listener added twice
     * is notified twice; removal drops one occurrence.
     */
    private final List<ChannelModificationListener> channelModificationListeners = new ArrayList<>(1);

    public ChannelModifyingAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
    }

    public ChannelModifyingAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public void addChannelModificationListener(ChannelModificationListener listener) {
        channelModificationListeners.add(listener);
    }

    @Override
    public void removeChannelModificationListener(ChannelModificationListener listener) {
        channelModificationListeners.remove(listener);
    }

    /**
     * Non-null only while a bracket is open; it holds the before-snapshot and the nesting count.
     */
    private ChannelModificationEventBuilder currentEventBuilder;

    @Override
    protected void doAddInputChannel(InputChannel<? extends ClcObject> channel) {
        // Wrapping the inherited add means channels added through that path are reported too.
        increaseChannelEventCount();
        // The finally block closes the bracket even if the add throws; an unclosed bracket would
        // keep the builder alive and fold every later change into an event that is never sent.
        try {
            super.doAddInputChannel(channel);
        } finally {
            decreaseChannelEventCount();
        }

    }

    @Override
    protected void doAddOutputChannel(OutputChannel<? extends ClcObject> channel) {
        increaseChannelEventCount();
        try {
            super.doAddOutputChannel(channel);
        } finally {
            decreaseChannelEventCount();
        }

    }

    /**
     * Anybody who wants to allow more input channels to be added to their
     * algorithm must call this method when adding the input channel!
     *
     * @param index position of the new channel
     * @param channel the channel to add
     */
    protected void addInputChannel(int index, InputChannel<? extends ClcObject> channel) {
        // Opening the bracket before fetching the list means the before-snapshot is taken prior to
        // the insert.
        increaseChannelEventCount();
        try {
            List<InputChannel<? extends ClcObject>> channels = getInputChannelsForModification();
            channels.add(index, channel);
        } finally {
            decreaseChannelEventCount();
        }
    }

    protected void removeInputChannel(InputChannel<? extends ClcObject> channel) {
        increaseChannelEventCount();
        try {
            List<InputChannel<? extends ClcObject>> channels = getInputChannelsForModification();
            boolean removed = channels.remove(channel);
            // A missing channel is only logged; the bracket still closes, and if nothing else
            // changed, no listener is called.
            if (!removed) {
                LOGGER.warn("Tried to remove input channel that was not found: " + channel);
            }
        } finally {
            decreaseChannelEventCount();
        }
    }

    protected void addOutputChannel(int index, OutputChannel<? extends ClcObject> channel) {
        increaseChannelEventCount();
        try {
            List<OutputChannel<? extends ClcObject>> channels = getOutputChannelsForModification();
            channels.add(index, channel);
        } finally {
            decreaseChannelEventCount();
        }
    }

    protected void removeOutputChannel(OutputChannel<? extends ClcObject> channel) {
        increaseChannelEventCount();
        try {
            List<OutputChannel<? extends ClcObject>> channels = getOutputChannelsForModification();
            boolean removed = channels.remove(channel);
            if (!removed) {
                LOGGER.warn("Tried to remove output channel that was not found: " + channel);
            }
        } finally {
            decreaseChannelEventCount();
        }
    }

    protected void increaseChannelEventCount() {
        // An existing builder means this call is nested inside an open bracket, so only the count
        // rises; a new builder starts at a count of 1 and takes the before-snapshot at this
        // moment.
        if (currentEventBuilder != null) {
            currentEventBuilder.increment();
        } else {
            currentEventBuilder = new ChannelModificationEventBuilder();
        }
    }

    protected void decreaseChannelEventCount() {

        // A decrease without a matching increase throws IllegalStateException.
        if (currentEventBuilder == null) {
            throw new IllegalStateException("No current channel event");
        }
        currentEventBuilder.decrement();
        if (currentEventBuilder.isDone()) {
            ChannelModificationEventImpl event = currentEventBuilder.createEvent();
            // The builder is cleared before listeners run, so a listener that itself changes
            // channels opens a new bracket and triggers its own event instead of nesting into this
            // one.
            currentEventBuilder = null;
            // Replacing a channel with a new instance that has the same class key and name counts
            // as no change, so listeners are not called; swapping the order of two channels does
            // count.
            if (event.isAnyChanges()) {
                for (ChannelModificationListener listener : channelModificationListeners) {
                    try {
                        // A failing listener is logged and the loop goes on, so later listeners
                        // are still notified and the exception does not reach the code that
                        // changed the channels.
                        listener.onChannelModifications(event);
                    } catch (Exception e) {
                        //TODO we should make sure that the handling of this exception throws and bubbles out somehow!
                        LOGGER.error("Exception notifying " + listener + " about channel modifications", e);
                    }
                }
            }
        }
    }

    private class ChannelModificationEventBuilder {

        private final List<InputChannel<? extends ClcObject>> inputChannelsBefore;
        private final List<OutputChannel<? extends ClcObject>> outputChannelsBefore;

        /**
         * The thread that opened the bracket; any later increment or decrement from another thread
         * throws IllegalStateException.
         */
        private final Thread initiatedByThread = Thread.currentThread();
        private int usageCount = 1;

        public ChannelModificationEventBuilder() {
            // Copies keep the before-lists fixed while the live channel lists change.
            this.inputChannelsBefore = new ArrayList<>(ChannelModifyingAlgo.this.getInputChannels());
            this.outputChannelsBefore = new ArrayList<>(ChannelModifyingAlgo.this.getOutputChannels());
        }

        public void increment() {
            checkThread();
            usageCount++;
        }

        public void decrement() {
            checkThread();
            // Refuses to decrement once the count is already zero.
            if (usageCount < 1) {
                throw new IllegalStateException("Cannot decrement usageCount below 1");
            }
            usageCount--;
        }

        public boolean isDone() {
            return usageCount == 0;
        }

        public ChannelModificationEventImpl createEvent() {
            // The after-lists are copied too, so the event keeps its contents if channels change
            // again later.
            List<InputChannel<? extends ClcObject>> inputChannelsAfter = new ArrayList<>(ChannelModifyingAlgo.this.getInputChannels());
            List<OutputChannel<? extends ClcObject>> outputChannelsAfter = new ArrayList<>(ChannelModifyingAlgo.this.getOutputChannels());
            ChannelModificationEventImpl event = new ChannelModificationEventImpl(inputChannelsBefore, inputChannelsAfter, outputChannelsBefore, outputChannelsAfter);
            return event;
        }

        private void checkThread() {
            Thread currentThread = Thread.currentThread();
            if (currentThread != initiatedByThread) {
                throw new IllegalStateException("Unsafe multi-threaded modifications of channels");
            }
        }

    }

    private static class ChannelModificationEventImpl implements ChannelModificationEvent {

        private final List<InputChannel<? extends ClcObject>> inputChannelsBefore;
        private final List<InputChannel<? extends ClcObject>> inputChannelsAfter;
        private final List<OutputChannel<? extends ClcObject>> outputChannelsBefore;
        private final List<OutputChannel<? extends ClcObject>> outputChannelsAfter;

        public ChannelModificationEventImpl(
                List<InputChannel<? extends ClcObject>> inputChannelsBefore,
                List<InputChannel<? extends ClcObject>> inputChannelsAfter,
                List<OutputChannel<? extends ClcObject>> outputChannelsBefore,
                List<OutputChannel<? extends ClcObject>> outputChannelsAfter) {
            this.inputChannelsBefore = inputChannelsBefore;
            this.inputChannelsAfter = inputChannelsAfter;
            this.outputChannelsBefore = outputChannelsBefore;
            this.outputChannelsAfter = outputChannelsAfter;
        }

        @Override
        public List<InputChannel<? extends ClcObject>> getInputChannelsBefore() {
            return this.inputChannelsBefore;
        }

        @Override
        public List<InputChannel<? extends ClcObject>> getInputChannelsAfter() {
            return this.inputChannelsAfter;
        }

        @Override
        public List<OutputChannel<? extends ClcObject>> getOutputChannelsBefore() {
            return this.outputChannelsBefore;
        }

        @Override
        public List<OutputChannel<? extends ClcObject>> getOutputChannelsAfter() {
            return this.outputChannelsAfter;
        }

        public boolean isAnyChanges() {
            if (!channelsEqual(inputChannelsBefore, inputChannelsAfter)) {
                return true;
            }
            if (!channelsEqual(outputChannelsBefore, outputChannelsAfter)) {
                return true;
            }
            return false;
        }

        /*
         * Important note: When looking for changes in the channels we are not interested in actual instance changes!
         */
        private static <T extends Channel<?>> boolean channelsEqual(List<T> lhs, List<T> rhs) {
            // Lists of different lengths differ; otherwise channels are compared pairwise by
            // position, so [a, b] against [b, a] differs at index 0 if a and b have different
            // class keys or names.
            if (lhs.size() != rhs.size()) {
                return false;
            }
            for (int i = 0; i < lhs.size(); i++) {
                T lhsChannel = lhs.get(i);
                T rhsChannel = rhs.get(i);
                String lhsClassKey = lhsChannel.getClassKey();
                String rhsClassKey = rhsChannel.getClassKey();
                if (!lhsClassKey.equals(rhsClassKey)) {
                    return false;
                }
                String lhsName = lhsChannel.getName();
                String rhsName = rhsChannel.getName();
                if (!lhsName.equals(rhsName)) {
                    return false;
                }
            }
            return true;
        }

    }
}
