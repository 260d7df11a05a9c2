package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;

// do we need to record what sequence event was?
public abstract class SequenceEvent extends AbstractObjectEvent {

	public SequenceEvent(final Sequence seq) {
		super(seq);
	}

	/**
	 * The cast relies on the constructor, which only accepts a Sequence as the event's object.
	 */
	public Sequence getSequence() {
		return (Sequence) getObject();
	}	
}
