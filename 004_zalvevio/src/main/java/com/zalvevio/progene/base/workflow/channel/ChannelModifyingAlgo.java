package com.zalvevio.progene.base.workflow.channel;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Algorithm that gets its channels set through some other mechanism than the
 * {@link Algo} methods, but still notifies callbacks when channels are modified.
 * <p>
 * Subclasses should use the implementation-specific methods for channel handling.
 */
public abstract class ChannelModifyingAlgo extends Algo {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ChannelModifyingAlgo.class);

	/**
	 * Duplicates are allowed; a listener added twice is notified twice per event.
	 */
	private final List<ChannelListener> listeners = new ArrayList<ChannelListener>(1);
	/**
	 * Non-null only while a channel event is open. Holds the snapshot taken by the outermost
	 * beginChannelEvent.
	 */
	private ChannelEventState currentEvent;

	public ChannelModifyingAlgo(ApplicationContext applicationContext,
		ClcLocalizable localizer)
	{
		super(applicationContext, localizer);
	}

	public ChannelModifyingAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	/**
	 * Adds a channel listener.
	 */
	public void addListener(ChannelListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a channel listener, if it was previously added.  Note that the
	 * implementation may allow adding the same listener multiple times in
	 * which case this only removes at most one instance of the listener.
	 */
	public void removeListener(ChannelListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void doAddInputChannel(InputChannel<? extends ClcObject> ic) {
		// Wraps the superclass add in an event so listeners see it as one change. The finally
		// keeps begin and end balanced even if the add throws.
		beginChannelEvent();
		try {
			super.doAddInputChannel(ic);
		} finally {
			endChannelEvent();
		}
	}
	
	@Override
	protected void doAddOutputChannel(OutputChannel<? extends ClcObject> oc) {
		beginChannelEvent();
		try {
			super.doAddOutputChannel(oc);
		} finally {
			endChannelEvent();
		}
	}

	/**
	 * Adds an input channel at the specified position, a subclass should
	 * call this when it modifies an input channel at any level, as it will
	 * fire the "channel changed" notification to registered listeners.
	 */
	protected void insertInputChannel(int index, InputChannel<? extends ClcObject> ic) {
		beginChannelEvent();
		try {
			// The list is changed in place inside the event, so the diff made when the event ends
			// picks up the change.
			List<InputChannel<? extends ClcObject>> inputChannels = getInputChannelsForModification();
			inputChannels.add(index, ic);
		} finally {
			endChannelEvent();
		}
	}

	/**
	 * Removes an input channel, a subclass should call this when it
	 * modifies an input channel at any level, as it will
	 * fire the "channel changed" notification to registered listeners.
	 */
	protected void removeInputChannel(InputChannel<? extends ClcObject> ic) {
		beginChannelEvent();
		try {
			List<InputChannel<? extends ClcObject>> inputChannels = getInputChannelsForModification();
            // A missing channel is only logged. The event still closes, and since nothing changed
            // no listener is called.
            if (!inputChannels.remove(ic)) {
                logger.warn("Tried to remove input channel that was not found: " + ic);
            }
		} finally {
			endChannelEvent();
		}
	}

	/**
	 * Adds an output channel at the specified position, a subclass should
	 * call this when it modifies an output channel at any level, as it will
	 * fire the "channel changed" notification to registered listeners.
	 */
	protected void insertOutputChannel(int index, OutputChannel<? extends ClcObject> oc) {
		beginChannelEvent();
		try {
			List<OutputChannel<? extends ClcObject>> outputChannels = getOutputChannelsForModification();
			outputChannels.add(index, oc);
		} finally {
			endChannelEvent();
		}
	}

	/**
	 * Removes an output channel, a subclass should call this when it
	 * modifies an output channel at any level, as it will
	 * fire the "channel changed" notification to registered listeners.
	 */
	protected void removeOutputChannel(OutputChannel<? extends ClcObject> oc) {
		beginChannelEvent();
		try {
			List<OutputChannel<? extends ClcObject>> outputChannels = getOutputChannelsForModification();
            if (!outputChannels.remove(oc)) {
                logger.warn("Tried to remove output channel that was not found: " + oc);
            }
		} finally {
			endChannelEvent();
		}
	}

	/**
	 * Begins a "channel change event", which means that a subclass is about to
	 * change one or more input/output channels in some way.
	 * <p>
	 * You can make nested calls to this as long as you balance it with corresponding
	 * calls to {@link #endChannelEvent()}.
	 * 
	 * @see #endChannelEvent()
	 */
	protected void beginChannelEvent() {
        // A nested call only counts up and keeps the outermost snapshot, so the final diff covers
        // all nested changes.
        if (currentEvent != null) {
            currentEvent.enter();
        } else {
            currentEvent = new ChannelEventState();
        }
	}

	/**
	 * Ends a "channel change event" that was begun by {@link #beginChannelEvent()}.
	 * 
	 * @see #beginChannelEvent()
	 */
	protected void endChannelEvent() {
        // An end without a matching begin fails here before any state changes.
        if (currentEvent == null) throw new IllegalStateException("No current channel event");
        currentEvent.exit();
        // Only the outermost end produces a record. The field is cleared before listeners run, so
        // a listener that changes channels opens a new event.
        if (currentEvent.isComplete()) {
            ChannelChangeRecord record = currentEvent.finish();
            currentEvent = null;
            // No notification when before and after lists are equal, for example when a channel is
            // removed and then put back in the same place.
            if (record.hasChanges()) {
                for (ChannelListener listener : listeners) {
                    // A failing listener is logged and does not stop the remaining listeners.
                    try {
                        listener.onChannelsChanged(record);
                    } catch (Exception e) {
                        logger.error("Exception notifying " + listener + " about channel modifications",e);
                    }
                }
            }
        }
	}
	
	
    private static class ChannelChangeRecord implements ChannelChanges {
    	private final List<InputChannel<? extends ClcObject>> inputsBefore;
    	private final List<InputChannel<? extends ClcObject>> inputsAfter;
    	private final List<OutputChannel<? extends ClcObject>> outputsBefore;
    	private final List<OutputChannel<? extends ClcObject>> outputsAfter;    	
    	
		public ChannelChangeRecord(List<InputChannel<? extends ClcObject>> inputsBefore,
			List<InputChannel<? extends ClcObject>> inputsAfter,
			List<OutputChannel<? extends ClcObject>> outputsBefore,
			List<OutputChannel<? extends ClcObject>> outputsAfter)
		{
			this.inputsBefore = inputsBefore;
			this.inputsAfter = inputsAfter;
			this.outputsBefore = outputsBefore;
			this.outputsAfter = outputsAfter;
		}
		@Override
        public List<InputChannel<? extends ClcObject>> getInputsBefore() {
			return inputsBefore;
		}
		@Override
        public List<InputChannel<? extends ClcObject>> getInputsAfter() {
			return inputsAfter;
		}
		@Override
        public List<OutputChannel<? extends ClcObject>> getOutputsBefore() {
			return outputsBefore;
		}
		@Override
        public List<OutputChannel<? extends ClcObject>> getOutputsAfter() {
			return outputsAfter;
		}
		public boolean hasChanges() {
			// List.equals compares element by element, so the same channels in a new order count
			// as a change.
			return !inputsAfter.equals(inputsBefore) || !outputsAfter.equals(outputsBefore);
		}
    }
	
	private class ChannelEventState {
    	private final List<InputChannel<? extends ClcObject>> inputChannels;
    	private final List<OutputChannel<? extends ClcObject>> outputChannels;
		/**
		 * All enter and exit calls must come from the thread that opened the event; any other
		 * thread gets IllegalStateException.
		 */
		private final Thread ownerThread;
    	private int usageCount;
    	
		/**
		 * Capture the current state so that we can later create a diff to fire as
		 * a change event.
		 */
        public ChannelEventState() {
			this.ownerThread = Thread.currentThread();
			// Starts at 1 for the outermost begin. Each nested begin adds one, and each end
			// subtracts one.
			this.usageCount = 1;
			this.inputChannels = new ArrayList<InputChannel<? extends ClcObject>>(getInputChannels());
			this.outputChannels = new ArrayList<OutputChannel<? extends ClcObject>>(getOutputChannels());
		}

		/**
		 * Indicates that a caller is entering a nested "begin event".
		 */
		public void enter() {
			checkThread();
			this.usageCount++;
		}

		/**
		 * Indicates that a caller is exiting a nested "begin event".
		 */
		public void exit() {
            checkThread();
            // Keeps the count from going negative if exit is called after it reached 0.
            if (this.usageCount < 1) throw new IllegalStateException("Cannot decrement usageCount below 1");
			this.usageCount--;
		}

		/**
		 * Checks if this event is ready to be finished.  This is true when the open count
		 * has been balanced (that is, as many begin calls as end calls have finished.)
		 */
		public boolean isComplete() {
            return this.usageCount == 0;
		}

		/**
		 * Creates the diff for this modification event by creating
		 * a snapshot of the current before/after state.
		 */
        public ChannelChangeRecord finish() {
			List<InputChannel<? extends ClcObject>> inputs = new ArrayList<InputChannel<? extends ClcObject>>(getInputChannels());
			List<OutputChannel<? extends ClcObject>> outputs = new ArrayList<OutputChannel<? extends ClcObject>>(getOutputChannels());
			return new ChannelChangeRecord(inputChannels, inputs, outputChannels, outputs);
		}

		/**
		 * Checks if this the thread that initiated the change. 
		 */
		private void checkThread() {
			Thread current = Thread.currentThread();
            if (current != this.ownerThread) throw new IllegalStateException("Unsafe multi-threaded modifications of channels");
		}
    }
}
