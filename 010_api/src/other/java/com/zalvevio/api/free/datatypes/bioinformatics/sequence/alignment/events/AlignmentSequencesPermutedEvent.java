package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * This event is fired when the sequences of an alignment are permuted (reordered).
 * 
 *
 */
public final class AlignmentSequencesPermutedEvent extends AlignmentEvent {

    // -- Fields --------------------------------------------------------------

    /** The sequence permutation. */
    private Permutation permutation;

    // -- Constructor ---------------------------------------------------------

    /**
     * Creates a new alignment sequence permutation event.
     * @param src The alignment.
     * @param permutation The row permutation.
     */
    public AlignmentSequencesPermutedEvent(Alignment src, Permutation permutation) {
        super(src);
        this.permutation = permutation;
    }

    // -- Getters and setters -------------------------------------------------

    public Permutation getPermutation() {
        return permutation;
    }

    // -- ObjectEvent methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean join(ObjectEvent event) {
        if (event instanceof AlignmentSequencesPermutedEvent &&
                ((AlignmentEvent)event).getAlignment() == getAlignment()) {
            permutation = PermutationTools.getJoint(permutation,
                                                    ((AlignmentSequencesPermutedEvent)event).getPermutation());
            return true;
        }
        return false;
    }

}
