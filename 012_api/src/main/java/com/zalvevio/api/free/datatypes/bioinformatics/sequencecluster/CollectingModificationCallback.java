package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.List;

/**
 * A special callback that buffers 'sequenceModified' events and combines consecutive
 * events for the same sequence into one. You must call the flush() method when you know
 * that there will not be any more events.
 */
public final class CollectingModificationCallback implements ModificationCallback {
	/**
	 * Gives toArray its element type; ArrayList allocates a new array whenever the list is not
	 * empty.
	 */
	private static final SequenceModification[] EMPTY = {};
	private final ModificationCallback inner;
	private final List<SequenceModification> collected = new ArrayList<SequenceModification>();
	private Sequence current;

	public CollectingModificationCallback(ModificationCallback inner) {
		this.inner = inner;
	}

	public void sequenceModified(Sequence sequence,
			SequenceModification... modifications) {
		// Only consecutive events are merged. A different sequence, compared by identity, first
		// sends the previous sequence's batch.
		if(current != null && sequence != current) {
			flush();
		}
		for (SequenceModification modification : modifications) {
			collected.add(modification);
		}
		current = sequence;
	}

	/** Flushes any outstanding events. Must be called when the model is no longer being changed. */
	public void flush() {
		// A sequence whose events carried no modifications produces no call to inner.
		if(current != null && !collected.isEmpty()) {
			// toArray copies the list, so clearing it afterwards does not change what inner
			// received.
			inner.sequenceModified(current, collected.toArray(EMPTY));
		}
		current = null;
		collected.clear();
	}
}
