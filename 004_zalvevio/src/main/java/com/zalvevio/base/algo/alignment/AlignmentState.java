package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * A search state holding a single alignment reference.
 */
public class AlignmentState implements State {

	private Alignment alignment;

	public AlignmentState(Alignment a) {
		alignment = a;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	/**
	 * Copies the state of that object to this object; if this object holds a
	 * different alignment, its usage is increased and decreased again first
	 */
	@Override
	public void setTo(State state) {
		// The argument must be an AlignmentState, or the cast throws ClassCastException.
		if (alignment != null && alignment != ((AlignmentState) state).alignment) {
			alignment.increaseUsage();
			alignment.decreaseUsage();
		}
		alignment = ((AlignmentState) state).alignment;
	}

	/**
	 * Shallow copy: the clone shares the same Alignment, and no usage count changes.
	 */
	@Override
	public AlignmentState clone() {
		try {
			return (AlignmentState) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
