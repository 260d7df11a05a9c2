package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * The consensus of a sequence cluster: its sequence and its local alignment against the main
 * sequence. Changes made here go through the cluster, so they are undoable and fire events.
 */
public interface SequenceClusterConsensus {

    /**
     * The local alignment of the consensus against the main sequence.
     */
    public LocalAlignment getLocalAlignment();

    /**
     * The consensus sequence.
     */
    public Sequence getSequence();

    /**
     * Replaces the alignment from startPos to endPos by the given main and match residues. Returns
     * whether the alignment changed.
     */
    public boolean changeLocalAlignment(int startPos, int endPos, boolean[] newMainResidues, boolean[] newMatchResidues);

    /**
     * Moves the start of the alignment on the main sequence; returns the start set.
     */
    public int setLocalAlignmentMainStartPosition(int startPos);

    /**
     * Moves the start of the alignment on the consensus sequence; returns the start set.
     */
    public int setLocalAlignmentMatchStartPosition(int startPos);
}
