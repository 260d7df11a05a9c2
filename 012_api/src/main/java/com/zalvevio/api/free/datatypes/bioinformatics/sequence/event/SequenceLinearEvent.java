/*
 * Event for one Sequence, named linear; join pairs it only with another event of this class for
 * the same Sequence instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class SequenceLinearEvent extends SequenceEvent {
	
	public SequenceLinearEvent(final Sequence seq) {
		super(seq);
	}
	
	public boolean join(ObjectEvent event) {
		// The cast to SequenceEvent runs only after instanceof succeeds, because &&
		// short-circuits.
		if (event instanceof SequenceLinearEvent && ((SequenceEvent) event).getSequence() == getSequence()) {
			return true;
		}
		return false;
	}	
}
