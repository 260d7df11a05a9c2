/*
 * Selection-change event for one Sequence, also typed as SelectionEvent; join accepts another
 * event of this class only when it holds the identical Sequence.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

public final class SequenceSelectionChangedEvent extends SequenceEvent implements SelectionEvent {
	
	public SequenceSelectionChangedEvent(final Sequence seq) {
		super(seq);
	}
	
	public boolean join(final ObjectEvent event) {
		// The && short-circuit means the cast runs only after the instanceof check passes.
		if (event instanceof SequenceSelectionChangedEvent && ((SequenceEvent) event).getSequence() == getSequence()) {
			return true;
		}
		return false;
	}
}
