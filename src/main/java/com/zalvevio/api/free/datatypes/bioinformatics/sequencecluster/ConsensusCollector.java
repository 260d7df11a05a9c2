package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Collects the residues of the matches of a cluster, column by column of the global alignment,
 * and makes the consensus from them. Matches are given in order of their start.
 */
public interface ConsensusCollector {

    /**
     * Passed as quality scores for a match that has none; compared by reference.
     */
    public static final byte[] NO_QUALITY_SCORES = new byte[0];

    /**
     * Starts collecting for the main sequence and global alignment.
     */
    public void init(Sequence mainSequence, GlobalAlignment globalAlignment);

    /**
     * A new match starts at the given global alignment position.
     */
    public void startMatch(int start);

    /**
     * Whether quality scores of the matches are used.
     */
    public boolean usesQualityScores();

    /**
     * Collects the residues of one child of a match: sequencePositions holds, for each global
     * alignment position from matchChildStart on, the position in matchResidues (a gap as ~pos).
     * weight is the number of reads the match stands for.
     */
    public void collectChildConsensus(byte[] matchResidues, int matchChildStart, int[] sequencePositions, int weight, byte[] matchQualityScores);

    /**
     * Makes the consensus of what was collected and installs it in the cluster.
     */
    public void installConsensus(SequenceCluster cluster, Activity activity) throws InterruptedException;
}
