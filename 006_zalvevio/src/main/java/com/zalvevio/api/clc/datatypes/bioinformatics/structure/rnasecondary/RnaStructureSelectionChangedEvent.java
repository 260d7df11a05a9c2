/*
 * Selection-change event for an RNA structure plot, tied to the sequence it was created with.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * Event signaling that selection of base pairs on a rna structure plot has
 * changed.
 */
public final class RnaStructureSelectionChangedEvent extends SequenceEvent {

	public RnaStructureSelectionChangedEvent(Sequence sequence) {
		super(sequence);
	}

	/**
	 * Merges only with events of this exact class whose sequence is the identical object, compared
	 * with == rather than equals.
	 */
	public boolean join(ObjectEvent o) {
		if (!(o instanceof RnaStructureSelectionChangedEvent)) {
			return false;
		}

		final RnaStructureSelectionChangedEvent other = (RnaStructureSelectionChangedEvent)o;
		return other.getSequence() == getSequence();
	}
}
