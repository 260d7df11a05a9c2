package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * A sequence list permuted event. Called when a sequence list gets permuted (i.e. two
 * or more of the sequences in the list is interchanged for some reason).
 *
 */
public final class SequenceListPermutedEvent extends SequenceListEvent {

    /**
     * Not final because join replaces it with the combined permutation.
     */
    private Permutation permutation;

    public SequenceListPermutedEvent(SequenceList source, final Permutation permutation) {
        super(source);
        this.permutation = permutation;
    }

    /**
     * Merges only permuted events whose source is the same list instance, combining both
     * permutations into this one. Returns false otherwise, so the events are kept apart.
     */
    @Override
    public boolean join(final ObjectEvent event) {
        if (event instanceof SequenceListPermutedEvent) {
            SequenceListPermutedEvent permutedEvent = (SequenceListPermutedEvent) event;
            if (permutedEvent.getObject() == getObject()) {
                permutation = PermutationTools.getJoint(permutation, permutedEvent.getPermutation());
                return true;
            }
        }

        return false;

    }

    public Permutation getPermutation() {
        return permutation;
    }

}
