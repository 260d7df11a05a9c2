/*
 * Feature-change event for one Sequence, also typed as SequenceFeatureEvent; join matches only
 * another event of this class over the identical object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class SequenceFeatureChangedEvent 
	extends SequenceEvent
	implements SequenceFeatureEvent {
	
	public SequenceFeatureChangedEvent(Sequence seq) {
		super(seq);
	}

	public boolean join(final ObjectEvent event) {
		// getObject() holds the Sequence passed to the constructor, and == compares identity, not
		// equals.
		if (event instanceof SequenceFeatureChangedEvent && event.getObject() == getObject()) {
			return true;
		}
		return false;
	}
}
