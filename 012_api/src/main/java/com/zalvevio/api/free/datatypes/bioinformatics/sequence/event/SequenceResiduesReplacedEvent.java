/*
 * Records a residue replacement on a Sequence as a start position plus the end before and after
 * the change, exposed through getters.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class SequenceResiduesReplacedEvent extends SequenceEvent {
	private int start;
	private int oldEnd;
	private int newEnd;
	
	/**
	 * The end argument is stored as oldEnd.
	 */
	public SequenceResiduesReplacedEvent(final Sequence seq, final int start, final int end, final int newEnd) {
		super(seq);
		this.start = start;
		this.oldEnd = end;
		this.newEnd = newEnd;
	}

	public int getStart() {
		return start;
	}
	
	public int getOldEnd() {
		return oldEnd;
	}
	
	public int getNewEnd() {
		return newEnd;
	}
	
	/**
	 * Always returns false, so no two replacement events are ever joined and each keeps its own
	 * start and ends.
	 */
	public boolean join(final ObjectEvent event) {
		return false;
	}
}
