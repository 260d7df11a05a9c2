package com.zalvevio.progene.base.algo.pairhmm;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * Pairwise alignment of two sequences with a pair HMM, giving the most
 * likely alignment and the posterior probabilities of its positions.
 */
public class PairAligner {

    private AlignPairHmm hmm;

    public PairAligner() {
        hmm = new AlignPairHmm();
    }

    public void setSequences(Sequence seq1, Sequence seq2, int[] seq1breakpoints) {
        // Fixed model: time 1, indel rate 0.1, identity 0.6.
        hmm.setTransitions(1, 0.1, 0.6);
        hmm.setSequence1(seq1);
        hmm.setSequence2(seq2);
        hmm.setSeq1Breakpoints(seq1breakpoints);
        // Order matters: the step matrix needs both forward and backward matrices, and the
        // alignment matrix needs the step matrix. Call this before getAlignment.
        hmm.fillFwdMatrix();
        hmm.fillBwdMatrix();
        hmm.fillStepMatrix();
        hmm.fillAlignMatrix();
    }


    public Alignment getAlignment() {
        return hmm.getAlignment();
    }

    /**
     * Returns the posterior probabilities for each position of the given
     * alignment.
     *
     * @param alignment The alignment obtained from a call to 
     * <code>getAlignment</code>.
     *
     * @return an array with length equal to the length of the
     * alignment.
     *
     * @see getAlignment
     */
    public double[] getProbabilities(Alignment alignment) {
        return hmm.getPosteriorProbabilities(alignment);
    }
}
