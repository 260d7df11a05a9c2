/*
 * Wraps one Alignment as a State for AlignmentJoiner; setTo swaps the wrapped alignment and clone
 * copies the wrapper.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * An alignment state used by AlignmentJoiner
 */
public class AlignmentState implements State {

    private Alignment alignment;

    public AlignmentState(Alignment alignment) {
        this.alignment = alignment;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * state must be a non-null AlignmentState. An old alignment that differs from the new one gets
     * an increase, then a decrease, of its usage.
     */
    public void setTo(State state) {
        if (alignment != null && alignment != ((AlignmentState)state).alignment) {
            alignment.increaseUsage();
            alignment.decreaseUsage();
        }
        this.alignment = ((AlignmentState) state).alignment;
    }

    /**
     * Object.clone copies shallowly, so the copy shares this Alignment.
     */
    public AlignmentState clone() {
        try {
            return (AlignmentState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
