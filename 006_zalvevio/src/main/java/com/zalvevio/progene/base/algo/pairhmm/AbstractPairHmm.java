/*
 * Runs the forward, backward and posterior-decoding steps of a pair hidden Markov model over two
 * sequences. Match states consume one residue of each sequence, delete states only one of sequence
 * 1 and insert states only one of sequence 2. Subclasses fill startTransitions and transitions.
 * The expected order is: set both sequences, fillFwdMatrix and fillBwdMatrix, then fillStepMatrix,
 * fillAlignMatrix, and finally getAlignment or getPosteriorProbabilities. Optional sequence-1
 * breakpoints let a separate insert distribution absorb sequence-2 residues without a state change
 * at those rows.
 */
package com.zalvevio.progene.base.algo.pairhmm;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.Collections;

public abstract class AbstractPairHmm {
    
    /**
     * transitions[k][l] is the probability of going from state k to state l; the extra column at
     * index stateCount is the end transition, used to seed the backward matrix and in
     * getProbability.
     */
    protected PairHmmState[] states;
    protected double[] startTransitions;
    protected double[][] transitions;
    
    private Sequence sequence1;
    private Sequence sequence2;
    /**
     * fwdMatrix[s][i][j] holds the probability of emitting the first i residues of sequence 1 and
     * the first j of sequence 2 and being in state s there.
     */
    private double[][][] fwdMatrix;
    /**
     * bwdMatrix[s][i][j] holds the probability of emitting the remaining residues from (i, j)
     * onward, end transition included, given state s at (i, j).
     */
    private double[][][] bwdMatrix;
    /**
     * Posterior probability that the step leaving cell (i, j) is a match (index 0), a
     * sequence-1-only step (1) or a sequence-2-only step (2), summed over all states of that kind.
     */
    private double[][][] stepMatrix;
    /**
     * alignMatrix[i][j] is the smallest sum of (1 - step posterior) over all paths from (0, 0) to
     * (i, j).
     */
    private double[][] alignMatrix;
    /**
     * Applied once per consumed residue, so match steps use it squared; the default 1 leaves
     * probabilities unscaled.
     */
    private double multiplier = 1d;
    
    /**
     * Rows of sequence 1, strictly increasing, at which breakState may absorb sequence-2 residues;
     * null disables the feature.
     */
    private int[] seq1breakpoints;
    private PairHmmInsertState breakState;
    
    public AbstractPairHmm(PairHmmState[] states) {
        this.states = states;
        
        // Setup arrays
        final int stateCount = states.length;

        this.startTransitions = new double[stateCount + 1];
        this.transitions = new double[stateCount][stateCount + 1];        
    }
    
    /**
     * Dropping the matrices makes the next fill allocate them at the new sequence's size instead
     * of reusing arrays of the old dimensions.
     */
    public void setSequence1(Sequence sequence1) {
        this.sequence1 = sequence1;
        fwdMatrix = null;
        bwdMatrix = null;
        stepMatrix = null;
        alignMatrix = null;
    }
    
    public void setSequence2(Sequence sequence2) {
        this.sequence2 = sequence2;
        fwdMatrix = null;
        bwdMatrix = null;
        stepMatrix = null;
        alignMatrix = null;
    }
    
    /**
     * Strictly increasing is enforced pairwise, e.g. {2, 5, 7} passes while {2, 5, 5} throws
     * because 5 >= 5.
     */
    public void setSeq1Breakpoints(int[] seq1breakpoints, PairHmmInsertState breakState) {
        this.seq1breakpoints = seq1breakpoints;
        this.breakState = breakState;
        if (seq1breakpoints != null) {
            for (int i = 0; i < seq1breakpoints.length - 1; i++) {
                if (seq1breakpoints[i] >= seq1breakpoints[i + 1]) {
                    throw new IllegalArgumentException("Breakpoints must be an increasing array of values");
                }
            }
        }
    }
    
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }
    
    /**
     * Fills rows in increasing i and columns in increasing j, so the cells (i-1, j-1), (i-1, j)
     * and (i, j-1) that each cell reads are already final. A symbol of -1 marks row or column 0,
     * where there is no residue to emit.
     */
    public void fillFwdMatrix() {
        final int len1 = sequence1.getLength();
        final int len2 = sequence2.getLength();
        final int stateCount = states.length;
        
        if (fwdMatrix == null) {
            fwdMatrix = new double[stateCount][len1 + 1][len2 + 1];
        }
        
        for (int i = 0; i < stateCount; i++) {
            // The origin holds only the start transition of each state; no residue has been
            // emitted yet.
            fwdMatrix[i][0][0] = startTransitions[i];
        }
        
        int breakPointIndex = 0;
        
        for (int i = 0; i <= len1; i++) {
            byte sym1 = -1;
            boolean isBreakPoint = false;
            
            // Because breakpoints are sorted, a single index walking forward is enough to
            // recognise each breakpoint row when i reaches it.
            if (seq1breakpoints != null && breakPointIndex < seq1breakpoints.length && seq1breakpoints[breakPointIndex] == i) {
                isBreakPoint = true;
                breakPointIndex++;
            }

            if (i > 0) {
                sym1 = sequence1.getResidueIndexAt(i - 1);
            }
            for (int j = 0; j <= len2; j++) {
                byte sym2 = -1;
                if (j > 0) {
                    sym2 = sequence2.getResidueIndexAt(j - 1);
                }
                if (i > 0 || j > 0) {
                    for (int l = 0; l < stateCount; l++) {
                        fwdMatrix[l][i][j] = 0;
                        // At a breakpoint row a sequence-2 residue is absorbed while staying in
                        // the same state l, so no transition probability is applied.
                        if (isBreakPoint && sym2 != -1) {
                            fwdMatrix[l][i][j] += breakState.getProbability(sym2) * fwdMatrix[l][i][j - 1] * multiplier;
                        }
                        if (states[l] instanceof PairHmmMatchState) {
                            if (sym1 != -1 && sym2 != -1) {
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmMatchState state = (PairHmmMatchState) states[l];
                                    // Sums over every predecessor state k at the diagonal cell,
                                    // weighting by the transition k to l and the joint emission of
                                    // both residues.
                                    fwdMatrix[l][i][j] += state.getProbability(sym1, sym2) * transitions[k][l] * fwdMatrix[k][i - 1][j - 1] * multiplier * multiplier;
                                }
                            }
                        }
                        else if (states[l] instanceof PairHmmDeleteState) {
                            if (sym1 != -1) {
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmDeleteState state = (PairHmmDeleteState) states[l];
                                    fwdMatrix[l][i][j] += state.getProbability(sym1) * transitions[k][l] * fwdMatrix[k][i - 1][j] * multiplier;
                                }
                            }
                        }
                        else {
                            if (sym2 != -1) {
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmInsertState state = (PairHmmInsertState) states[l];
                                    fwdMatrix[l][i][j] += state.getProbability(sym2) * transitions[k][l] * fwdMatrix[k][i][j - 1] * multiplier;
                                }
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Mirrors fillFwdMatrix from (len1, len2) back to (0, 0). Each cell reads only cells with
     * larger i or j, which are already filled. Breakpoints are walked from the last one downwards
     * for the same reason.
     */
    public void fillBwdMatrix() {
        final int len1 = sequence1.getLength();
        final int len2 = sequence2.getLength();
        final int stateCount = states.length;
        
        if (bwdMatrix == null) {
            bwdMatrix = new double[stateCount][len1 + 1][len2 + 1];
        }
        
        for (int i = 0; i < stateCount; i++) {
            // At the final cell nothing is left to emit, so each state's backward value is just
            // its end transition.
            bwdMatrix[i][len1][len2] = transitions[i][stateCount];
        }
        
        int breakPointIndex = 0;
        if (seq1breakpoints != null) {
            breakPointIndex = seq1breakpoints.length - 1;
        }
        
        for (int i = len1; i >= 0; i--) {
            byte sym1 = -1;
            boolean isBreakPoint = false;
            
            if (seq1breakpoints != null && breakPointIndex >= 0 && seq1breakpoints[breakPointIndex] == i) {
                isBreakPoint = true;
                breakPointIndex--;
            }

            if (i < len1) {
                sym1 = sequence1.getResidueIndexAt(i);
            }
            for (int j = len2; j >= 0; j--) {
                byte sym2 = -1;
                if (j < len2) {
                    sym2 = sequence2.getResidueIndexAt(j);
                }
                if (i < len1 || j < len2) {
                    for (int k = 0; k < stateCount; k++) {
                        // All states of the cell are zeroed first because the loop over next
                        // states l below adds into every state k, not only into l.
                        bwdMatrix[k][i][j] = 0d;
                    }
                    for (int l = 0; l < stateCount; l++) {
                        if (isBreakPoint && sym2 != -1) {
                            bwdMatrix[l][i][j] += breakState.getProbability(sym2) * bwdMatrix[l][i][j + 1] * multiplier;
                        }
                        if (states[l] instanceof PairHmmMatchState) {
                            if (sym1 != -1 && sym2 != -1) { 
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmMatchState state = (PairHmmMatchState) states[l];
                                    // Unlike the forward pass, the sum runs over the next state l
                                    // and accumulates into the current state k, reading l's value
                                    // at the diagonal successor.
                                    bwdMatrix[k][i][j] += state.getProbability(sym1, sym2) * transitions[k][l] * bwdMatrix[l][i + 1][j + 1] * multiplier * multiplier;
                                }
                            }
                        }
                        else if (states[l] instanceof PairHmmDeleteState) {
                            if (sym1 != -1) {
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmDeleteState state = (PairHmmDeleteState) states[l];
                                    bwdMatrix[k][i][j] += state.getProbability(sym1) * transitions[k][l] * bwdMatrix[l][i + 1][j] * multiplier;
                                }
                            }
                        }
                        else {
                            if (sym2 != -1) {
                                for (int k = 0; k < stateCount; k++) {
                                    final PairHmmInsertState state = (PairHmmInsertState) states[l];
                                    bwdMatrix[k][i][j] += state.getProbability(sym2) * transitions[k][l] * bwdMatrix[l][i][j + 1] * multiplier;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Prints the natural log of the backward values of state 0, one line per sequence-2 position;
     * a zero probability prints as negative infinity.
     */
    public void printMatrix() {
        final int len1 = sequence1.getLength();
        final int len2 = sequence2.getLength();
        for (int j = 0; j <= len2; j++) {
            for (int i = 0; i <= len1; i++) {
                System.out.printf(" %9.4g", Math.log(bwdMatrix[0][i][j]));
            }
            System.out.println();
        }        
    }
    
    /**
     * Needs fillFwdMatrix first: sums the forward value of each state at the last cell times that
     * state's end transition, giving the total probability of the sequence pair.
     */
    public double getProbability() {
        double p = 0;
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        final int stateCount = states.length;
        
        for (int i = 0; i < stateCount; i++) {
            p += fwdMatrix[i][len1][len2] * transitions[i][stateCount];
        }
        return p;
    }
    
    /**
     * Calculate step matrix using forward and backward matrices. May only be called when the
     * same transition matrices applies to the forward and backward matrices, i.e. do not call
     * fillFwdMatrix on next-sequence and continue with fillStepMatrix!
     */
    public void fillStepMatrix() {
        final int len1 = sequence1.getLength();
        final int len2 = sequence2.getLength();
        final int stateCount = states.length;
        
        // Each entry below is forward at (i, j) × transition × emission × backward at the
        // successor cell, divided by this total, giving the posterior of that step.
        double p = getProbability();
        
        if (stepMatrix == null) {
            stepMatrix = new double[3][len1 + 1][len2 + 1];
        }
        
        int breakPointIndex = 0;

        for (int i = 0; i <= len1; i++) {
            byte sym1 = -1;
            boolean isBreakPoint = false;
            
            if (seq1breakpoints != null && breakPointIndex < seq1breakpoints.length && seq1breakpoints[breakPointIndex] == i) {
                isBreakPoint = true;
                breakPointIndex++;
            }
            
            if (i < len1) {
                sym1 = sequence1.getResidueIndexAt(i);
            }
            for (int j = 0; j <= len2; j++) {
                byte sym2 = -1;
                if (j < len2) {
                    sym2 = sequence2.getResidueIndexAt(j);
                }
                for (int k = 0; k < 3; k++) {
                    stepMatrix[k][i][j] = 0d;
                }
                for (int l = 0; l < stateCount; l++) {
                    if (isBreakPoint && sym2 != -1) {
                        // Breakpoint absorption keeps state l and consumes only a sequence-2
                        // residue, so its posterior is added to the sequence-2-only step kind.
                        stepMatrix[2][i][j] += fwdMatrix[l][i][j] * breakState.getProbability(sym2) * bwdMatrix[l][i][j + 1] / p * multiplier;
                    }
                    if (states[l] instanceof PairHmmMatchState) {
                        if (sym1 != -1 && sym2 != -1) { 
                            final PairHmmMatchState state = (PairHmmMatchState) states[l];
                            for (int k = 0; k < stateCount; k++) {
                                stepMatrix[0][i][j] += fwdMatrix[k][i][j] * transitions[k][l] * state.getProbability(sym1, sym2) * bwdMatrix[l][i + 1][j + 1] / p * multiplier * multiplier;
                            }
                        }
                    }
                    else if (states[l] instanceof PairHmmDeleteState) {
                        if (sym1 != -1) {
                            final PairHmmDeleteState state = (PairHmmDeleteState) states[l];
                            for (int k = 0; k < stateCount; k++) {
                                stepMatrix[1][i][j] += fwdMatrix[k][i][j] * transitions[k][l] * state.getProbability(sym1) * bwdMatrix[l][i + 1][j] / p * multiplier;
                            }
                        }
                    }
                    else {
                        if (sym2 != -1) {
                            final PairHmmInsertState state = (PairHmmInsertState) states[l];
                            for (int k = 0; k < stateCount; k++) {
                                stepMatrix[2][i][j] += fwdMatrix[k][i][j] * transitions[k][l] * state.getProbability(sym2) * bwdMatrix[l][i][j + 1] / p * multiplier;
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Dynamic programming in which each step costs 1 minus its posterior, e.g. a step with
     * posterior 0.9 costs 0.1. The minimum therefore favours paths of few, confident steps. On
     * ties the match step wins, because later candidates replace p only when strictly smaller.
     */
    public void fillAlignMatrix() {
        final int len1 = sequence1.getLength();
        final int len2 = sequence2.getLength();
        
        if (alignMatrix == null) {
            alignMatrix = new double[len1 + 1][len2 + 1];
        }
        for (int i = 0; i <= len1; i++) {
            for (int j = 0; j <= len2; j++) {
                if (i == 0 && j == 0) {
                    alignMatrix[i][j] = 0d;
                }
                else {
                    // Starting from infinity ensures the first available predecessor is always
                    // taken on row 0 and column 0.
                    double p = Double.POSITIVE_INFINITY;
                    if (i > 0 && j > 0) {
                        p = alignMatrix[i - 1][j - 1] + 1d - stepMatrix[0][i - 1][j - 1];
                    }
                    if (i > 0) {
                        double p2 = alignMatrix[i - 1][j] + 1d - stepMatrix[1][i - 1][j];
                        if (p2 < p) {
                            p = p2;
                        }
                    }
                    if (j > 0) {
                        double p2 = alignMatrix[i][j - 1] + 1d - stepMatrix[2][i][j - 1];
                        if (p2 < p) {
                            p = p2;
                        }
                    }
                    this.alignMatrix[i][j] = p;                    
                }
            }
        }
    }
    
    /**
     * Traces back from (len1, len2) by recomputing the same expressions from the same stored
     * values. Equality identifies the step fillAlignMatrix chose, and checking match, then
     * sequence-1-only, then sequence-2 reproduces its tie order.
     */
    public Alignment getAlignment() {
        int p1 = sequence1.getLength();
        int p2 = sequence2.getLength();
        
        ArrayList<Boolean> ali1 = new ArrayList<Boolean>();
        ArrayList<Boolean> ali2 = new ArrayList<Boolean>();
        while (p1 > 0 || p2 > 0) {
            // Steps are appended from the end of the alignment, so both lists are reversed
            // afterwards; true means that sequence contributes a residue to the column.
            if (p1 > 0 && p2 > 0 && alignMatrix[p1][p2] == alignMatrix[p1 - 1][p2 - 1] + 1d - stepMatrix[0][p1 - 1][p2 - 1]) {
                p1--;
                p2--;
                ali1.add(Boolean.TRUE);
                ali2.add(Boolean.TRUE);
            }
            else if (p1 > 0 && alignMatrix[p1][p2] == alignMatrix[p1 - 1][p2] + 1d - stepMatrix[1][p1 - 1][p2]) {
                p1--;
                ali1.add(Boolean.TRUE);
                ali2.add(Boolean.FALSE);
            }
            else {
                p2--;
                ali1.add(Boolean.FALSE);
                ali2.add(Boolean.TRUE);
            }
        }

        Collections.reverse(ali1);
        Collections.reverse(ali2);
        
        boolean[][] ali = new boolean[][] {
            ArrayTools.toPrimitives(ali1.toArray(new Boolean[0])),
            ArrayTools.toPrimitives(ali2.toArray(new Boolean[0]))
        };
        
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] {sequence1, sequence2}, new int[] {0, 0}, ali);
        
    }
    
    /**
     * Return array of posterior probabilities for each column of the alignment. Columns with
     * no residue from either sequence get a posterior probability of 0.
     * @param alignment the pairwise alignment of sequence1 and sequence2
     * @return the posterior probability per alignment column
     */
    public double[] getPosteriorProbabilities(Alignment alignment) {
        // Requires fillStepMatrix first; columns are assumed to follow the same path order as the
        // step matrix.
        final int len = alignment.getLength();
        double[] p = new double[len];
        
        // p1 and p2 count residues consumed so far, so each column reads the posterior of the step
        // leaving the cell it starts from.
        int p1 = 0;
        int p2 = 0;
        for (int i = 0; i < alignment.getLength(); i++) {
            int sp1 = alignment.getSequencePosition(0, i);
            int sp2 = alignment.getSequencePosition(1, i);
            if (sp1 >= 0 && sp2 >= 0) {
                p[i] = stepMatrix[0][p1][p2];
                p1++;
                p2++;
            }
            else if (sp1 >= 0) {
                p[i] = stepMatrix[1][p1][p2];
                p1++;
            }
            else if (sp2 >= 0) {
                p[i] = stepMatrix[2][p1][p2];
                p2++;
            }
        }
        return p;
    }    
    
}
