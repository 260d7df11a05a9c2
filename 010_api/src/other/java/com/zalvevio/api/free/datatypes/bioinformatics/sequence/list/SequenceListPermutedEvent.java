package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * A SequenceListEvent representing a complete re-ordering of the sequences in the sequence list.
 */
public final class SequenceListPermutedEvent extends SequenceListEvent {
	public SequenceListPermutedEvent(SequenceList source) {
		super(source);
	}

	/**
	 * Returns true if <code>next</code> refers to the same SequenceList
	 * @param next the event to join
	 * @return true if this event should keep on living
	 */
	public boolean join(ObjectEvent next) {
		final ObjectEvent joinedObjectEvent = (ObjectEvent)next;
		if(joinedObjectEvent instanceof SequenceListPermutedEvent) {
			return joinedObjectEvent.getObject() == getObject();
		} else {
			return false;
		}
	}
}
