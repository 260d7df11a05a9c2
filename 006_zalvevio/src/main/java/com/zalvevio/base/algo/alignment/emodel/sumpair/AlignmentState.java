package com.zalvevio.base.algo.alignment.emodel.sumpair;

import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * A State holding one alignment. A null alignment makes AlignmentJoiner.join return a copy of the
 * other state.
 */
public class AlignmentState implements State {
    private Alignment alignment;

    /**
     * Create an AlignmentState.
     *
     * @param alignment the alignment
     */
    public AlignmentState(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Get the alignment.
     *
     * @return the alignment
     */
    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * Change the contents of this State to be equal to state.
     *
     * @param state the state to copy
     */
    public void setTo(State state) {
        // The argument must be an AlignmentState, or the cast throws. The usage calls are skipped
        // when nothing is held or when the same alignment is set again.
        if (alignment != null && alignment != ((AlignmentState) state).alignment) {
            alignment.increaseUsage();
            alignment.decreaseUsage();
        }
        alignment = ((AlignmentState) state).alignment;
    }

    /**
     * Create a copy of this object.
     *
     * @return a copy of this object
     */
    public AlignmentState clone() {
        AlignmentState result;
        try {
            // Object.clone copies fields shallowly, so the copy refers to the same Alignment.
            result = (AlignmentState) super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new IllegalStateException(cloneNotSupportedException);
        }
        return result;
    }
}
