/*
 * Maps each assembly conflict option onto a sequence-cluster ConflictResolutionMode and reuses
 * that mode's description and long name as its own display text, so the label always matches the
 * mode passed on.
 */
package com.zalvevio.api.base.algo.assemblesequences.enums;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;

/**
 * Enum representing the possible ways to resolve conflicting sequences
 */
public enum ConflictMode implements Named, Described {
    VOTE(ConflictResolutionMode.VOTE_UNAMBIGUOUS),
    UNKNOWN(ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS),
    AMBIGUTY(ConflictResolutionMode.IUPAC_CONSENSUS);

    private ConflictResolutionMode mode;
    ConflictMode(ConflictResolutionMode mode) {
        this.mode = mode;
    }

    @Override
    public String getDescription() {
        return this.mode.getDescription();
    }

    @Override
    public String getName() {
        // Returns the wrapped mode's long name, not the enum constant's name.
        return this.mode.getLongName();
    }

    public ConflictResolutionMode getConflictResolutionMode(){
        return mode;
    }
}
