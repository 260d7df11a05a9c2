/*
 * Event wrapping the Sequence whose center selection changed; join accepts only another event of
 * this exact class that refers to the same Sequence object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class SequenceCenterSelectionEvent extends SequenceEvent {

	public SequenceCenterSelectionEvent(final Sequence seq) {
		super(seq);
	}

	@Override
	public boolean join(ObjectEvent objectEvent) {
		// The comparison is by reference (==), so two equal but distinct Sequence instances never
		// join.
		return
			objectEvent instanceof SequenceCenterSelectionEvent &&
			((SequenceCenterSelectionEvent) objectEvent).getSequence() == getSequence();
	}
}
