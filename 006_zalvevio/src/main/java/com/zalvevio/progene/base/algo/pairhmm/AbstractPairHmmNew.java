package com.zalvevio.progene.base.algo.pairhmm;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This class implements a pair hidden Markov model for alignment of two
 * sequences. The abstract parts that need to be implemented in a subclass
 * are the specific transition probabilities between states and emission
 * probabilities for the states.
 *
 */
public abstract class AbstractPairHmmNew {
    
    // States needs to be filled in concrete subclasses.
    protected PairHmmState[] states;

    // These should be filled with transition probabilities in a
    // subclass.
    protected double[] startTransitions; // Start to i
    protected double[][] transitions; // state i to state j, column stateCount is end

    private Sequence sequence1;
    private Sequence sequence2;
    private RelativeMatrix fwdMatrix;
    private RelativeMatrix bwdMatrix;
    private double[][][] stepMatrix;
    private double[][] alignMatrix;

    private int[] seq1breakpoints;
    private PairHmmInsertState breakState;

    /**
     * Construct a new pair HMM.
     *
     * @param states The states for the HMM which will also decide the
     * order of states used for the transition matrix. Transitions to and
     * from the start and end state are indexed with array size `number of
     * states`.
     */
    public AbstractPairHmmNew(PairHmmState[] states) {
        // Each state must implement PairHmmMatchState, PairHmmDeleteState or PairHmmInsertState.
        // The fill methods cast any state that is neither match nor delete to PairHmmInsertState.
        this.states = states;
        
        int stateCount = states.length;
        // The extra slot in each transitions row is the end state. startTransitions has the same
        // length, but only its first stateCount entries are read.
        startTransitions = new double[stateCount+1];
        transitions = new double[stateCount][stateCount+1];
    }

    /**
     * Set the first input sequence used in this HMM. The matrices will
     * then be recalculated as needed.
     *
     * @param sequence1 The first input sequence to be aligned.
     */
    public void setSequence1(Sequence sequence1) {
        this.sequence1 = sequence1;
        // Every matrix is dropped so the fill methods reallocate at the new sizes. They reuse any
        // existing matrix without checking its dimensions.
        fwdMatrix = null;
        bwdMatrix = null;
        stepMatrix = null;
        alignMatrix = null;
    }

    /**
     * Set the second input sequence used in this HMM. The matrices will
     * then be recalculated as needed.
     *
     * @param sequence2 The second input sequence to be aligned.
     */
    public void setSequence2(Sequence sequence2) {
        this.sequence2 = sequence2;
        fwdMatrix = null;
        bwdMatrix = null;
        stepMatrix = null;
        alignMatrix = null;
    }

    /**
     * Sets a number of breakpoints in the first sequence. A breakpoint
     * denotes the end of the previous segment and the beginning of a new
     * segment. The breakpoints have a particular
     * <code>PairHmmInsertState</code> associated, which is used to score
     * insertions in the second sequence at a breakpoint.
     *
     * @param seq1breakpoints The breakpoints for the first sequence. This
     * has to be a strictly increasing array of values. This array will
     * be directly referenced by the HMM.
     * @param breakState The <code>PairHmmInsertState</code> associated with
     * these breakpoints.
     */
    public void setSeq1Breakpoints(int[] seq1breakpoints, PairHmmInsertState breakState) {
        // The fields are set before the check, so an exception still leaves this array in place.
        // Null turns breakpoints off, and equal neighbours are rejected.
        this.seq1breakpoints = seq1breakpoints;
        this.breakState = breakState;
        if (seq1breakpoints != null) {
            for (int i = 0; i < seq1breakpoints.length-1; i++) {
                if (seq1breakpoints[i] >= seq1breakpoints[i+1]) {
                    throw new IllegalArgumentException(
                        "Breakpoints must be an increasing array of values");
                }
            }
        }
    }

    /*
     * *************************************************************
     * Matrix filling and printing methods
     * ************************************************************
     */
    /**
     * Fills the forward matrix and keeps track of the overall logarithm of
     * weights required to keep double values in a proper range. The matrix
     * is filled with the standard <code>RelativeMatrix</code>
     * implementation from <code>RelativeMatrixImpl</code>.
     *
     * @see RelativeMatrixImpl
     * @see RelativeMatrix
     */
    public void fillFwdMatrix() {
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        int stateCount = states.length;
        // create the matrix
        if (fwdMatrix == null) {
            // Row i and column j mean that i residues of sequence1 and j of sequence2 have been
            // consumed, so row 0 and column 0 hold no residue.
            fwdMatrix = new RelativeMatrixImpl(len1+1, len2+1, stateCount, RelativeMatrix.RelativeDirection.LOW_HIGH);
        }

        // set transitions from start
        for (int i = 0; i < stateCount; i++) {
            fwdMatrix.setStartValue(i, startTransitions[i]);
        }

        // Each breakpoint must be a row in 0..len1. The index only advances on an exact match, so
        // a value never reached as a row blocks every later breakpoint.
        int breakPointIndex = 0;
        for (int i = 0; i <= len1; i++) {
            // get symbol from first sequence
            byte sym1 = -1;

            boolean isBreakPoint = false;
            if (seq1breakpoints != null && breakPointIndex < seq1breakpoints.length) {
                if (seq1breakpoints[breakPointIndex] == i) {
                    isBreakPoint = true;
                    breakPointIndex++;
                }
            }

            if (i > 0) {
                // Entering row i consumes residue i-1 of sequence1.
                sym1 = sequence1.getResidueIndexAt(i-1);
            }
            for (int j = 0; j <= len2; j++) {
                byte sym2 = -1;
                if (j > 0) {
                    sym2 = sequence2.getResidueIndexAt(j-1);
                }
                // Cell (0, 0) holds only the start values set above.
                if (i == 0 && j == 0) {
                    continue;
                }
                fwdMatrix.startCalculation(i, j);
                for (int l = 0; l < stateCount; l++) {
                    // At a breakpoint row, every state may also absorb a residue of sequence2
                    // without changing state. Only breakState's emission scores it, with no
                    // transition probability.
                    if (isBreakPoint && sym2 != -1) {
                        fwdMatrix.addRelativeValue(i, j-1, l, l,
                            breakState.getProbability(sym2));
                    }
                    if (states[l] instanceof PairHmmMatchState) {
                        if (sym1 == -1 || sym2 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmMatchState state = (PairHmmMatchState)states[l];
                            // Sums over the predecessor state k at (i-1, j-1): transition k to l
                            // times the pair emission.
                            fwdMatrix.addRelativeValue(i-1, j-1, k, l, state.getProbability(sym1, sym2) * transitions[k][l]);
                        }
                    } else if (states[l] instanceof PairHmmDeleteState) {
                        if (sym1 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmDeleteState state = (PairHmmDeleteState)states[l];
                            // A delete consumes a sequence1 residue only, so the predecessor is in
                            // the same column.
                            fwdMatrix.addRelativeValue(i-1, j, k, l, state.getProbability(sym1) * transitions[k][l]);
                        }
                    } else {
                        if (sym2 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmInsertState state = (PairHmmInsertState)states[l];
                            // An insert consumes a sequence2 residue only, so the predecessor is
                            // in the same row.
                            fwdMatrix.addRelativeValue(i, j-1, k, l, state.getProbability(sym2) * transitions[k][l]);
                        }
                    }
                }
                fwdMatrix.finishCalculation();
            }
        }
    }

    /**
     * Fills the backward matrix and keeps track of the overall logarithm of
     * weights required to keep double values in a proper range. The matrix
     * is filled with the standard <code>RelativeMatrix</code>
     * implementation from <code>RelativeMatrixImpl</code>.
     *
     * @see RelativeMatrixImpl
     * @see RelativeMatrix
     */
    public void fillBwdMatrix() {
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        int stateCount = states.length;
        // create the matrix
        if (bwdMatrix == null) {
            bwdMatrix = new RelativeMatrixImpl(
                len1+1, len2+1, stateCount, RelativeMatrix.RelativeDirection.HIGH_LOW);
        }

        // set transitions to end
        for (int i = 0; i < stateCount; i++) {
            // The backward recursion is seeded with the transition of each state to the end
            // column.
            bwdMatrix.setStartValue(i, transitions[i][stateCount]);
        }

        int breakPointIndex = 0;
        if (seq1breakpoints != null) {
            // Rows run downwards, so breakpoints are matched from the last one to the first.
            breakPointIndex = seq1breakpoints.length - 1;
        }
        for (int i = len1; i >= 0; i--) {
            // get symbol from first sequence
            byte sym1 = -1;

            boolean isBreakPoint = false;
            if (seq1breakpoints != null && breakPointIndex >= 0) {
                if (seq1breakpoints[breakPointIndex] == i) {
                    isBreakPoint = true;
                    breakPointIndex--;
                }
            }

            if (i < len1) {
                // Leaving row i consumes residue i, the one the forward fill used on entering row
                // i+1.
                sym1 = sequence1.getResidueIndexAt(i);
            }
            for (int j = len2; j >= 0; j--) {
                byte sym2 = -1;
                if (j < len2) {
                    sym2 = sequence2.getResidueIndexAt(j);
                }
                // Cell (len1, len2) holds only the end values set above.
                if (i == len1 && j == len2) {
                    continue;
                }
                bwdMatrix.startCalculation(i, j);
                for (int l = 0; l < stateCount; l++) {
                    if (isBreakPoint && sym2 != -1) {
                        bwdMatrix.addRelativeValue(i, j+1, l, l,
                            breakState.getProbability(sym2));
                    }
                    if (states[l] instanceof PairHmmMatchState) {
                        if (sym1 == -1 || sym2 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmMatchState state = (PairHmmMatchState)states[l];
                            // State arguments are reversed from the forward fill: successor l
                            // feeds k, while the weight is still transitions[k][l].
                            bwdMatrix.addRelativeValue(i+1, j+1, l, k, state.getProbability(sym1, sym2) * transitions[k][l]);
                        }
                    } else if (states[l] instanceof PairHmmDeleteState) {
                        if (sym1 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmDeleteState state = (PairHmmDeleteState)states[l];
                            bwdMatrix.addRelativeValue(i+1, j, l, k, state.getProbability(sym1) * transitions[k][l]);
                        }
                    } else {
                        if (sym2 == -1) {
                            continue;
                        }
                        for (int k = 0; k < stateCount; k++) {
                            PairHmmInsertState state = (PairHmmInsertState)states[l];
                            bwdMatrix.addRelativeValue(i, j+1, l, k, state.getProbability(sym2) * transitions[k][l]);
                        }
                    }
                }
                bwdMatrix.finishCalculation();
            }
        }
    }

    /**
     * Prints the contents of the forward matrix to the system output. This
     * can be done after calling <code>fillFwdMatrix</code>.
     */
    public void printMatrix() {
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        RelativeMatrixCursor cursor = fwdMatrix.createCursor();
        for (int j = 0; j <= len2; j++) {
            // Rows are printed per column j of the matrix, and each number is the running log
            // scale. It is the cursor offset plus the log of each move factor; per-state values
            // are not printed.
            double lp = cursor.setPosition(0, j);
            System.out.printf("%4d", j);
            for (int i = 0; i <= len1; i++) {
                lp += Math.log(cursor.moveTo(i, j));
                System.out.printf(" %9.3f", lp);
            }
            System.out.printf("\n");
        }
    }

    /**
     * Compute the probability of the two sequences under the model, summed
     * over all alignments, from the filled forward matrix.
     *
     * @return The probability of the two sequences under the input model.
     */
    public double getProbability() {
        double p = 0;
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        int stateCount = states.length;
        for (int i = 0; i < stateCount; i++) {
            // Math.exp underflows to 0 once the log value drops below about -745, so for long
            // sequences getLogProbability is needed.
            p += Math.exp(fwdMatrix.getLogValue(len1, len2, i)) * transitions[i][stateCount];
        }
        return p;
    }

    /**
     * Log probability of both sequences, kept in log space: the log scale of cell (len1, len2)
     * plus the log of its relative values weighted by the end transitions.
     */
    public double getLogProbability() {
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        int stateCount = states.length;
        RelativeMatrixCursor cursor = fwdMatrix.createCursor();
        double lv = cursor.setPosition(len1, len2);
        double v = 0.0;
        for (int i = 0; i < stateCount; i++) {
            v += cursor.getValue(i) * transitions[i][stateCount];
        }
        return lv + Math.log(v);
    }

    /**
     * Describes the probability of each state transition step. The array 
     * stepMatrix[0][i][j] gives the probability of a step of 
     * (i->i+1,j->j+1), so in the match state. stepMatrix[1][i][j] gives
     * the step (i->i+1,j->j) which is a delete. stepMatrix[2][i][j] gives
     * the probability of the step (i->i,j->j+1), or is an insert in the 
     * second sequence.
     *
     * This matrix is mostly calculated for the purpose of subsequent 
     * alignment with the <code>fillAlignMatrix</code> method.
     *
     * @see fillAlignMatrix
     */
    public void fillStepMatrix() {
        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        int stateCount = states.length;
        // we need the full probability of the model to rescale the fwd-bwd
        // values
        double lp = getLogProbability();
        if (stepMatrix == null) {
            stepMatrix = new double[3][len1+1][len2+1];
        }

        RelativeMatrixCursor fwdCursor = fwdMatrix.createCursor();
        RelativeMatrixCursor bwdCursor = bwdMatrix.createCursor();
        // fill the matrix in blocks so the cursors only move short
        // distances

        // first use linked list to make up list of row positions in
        // sequence 1 that split it into segments of at most 'step' rows.

        LinkedList<Integer> steps = new LinkedList<Integer>();
        // Used both as the maximum segment height in rows and as the column block width.
        int step = 100;
        // find potential breakpoints and add 0 and 'end'
        if (seq1breakpoints != null) {
            for (int i = 0; i < seq1breakpoints.length; i++) {
                steps.add(seq1breakpoints[i]);
                // Adding b and b+1 gives each breakpoint row a one-row segment of its own.
                // Adjacent breakpoints repeat a value, which yields an empty segment whose row
                // loop does nothing.
                steps.add(seq1breakpoints[i] + 1);
            }
            if (steps.getFirst() != 0) {
                steps.addFirst(0);
            }
            if (steps.getLast() != len1+1) {
                steps.addLast(len1+1);
            }
        } else {
            steps.addFirst(0);
            steps.addLast(len1+1);
        }

        // subdivide if needed
        ListIterator<Integer> iter = steps.listIterator();
        int lastv = iter.next();
        while (iter.hasNext()) {
            int v = iter.next();
            // A gap wider than step is split at its midpoint, and the iterator steps back so both
            // halves are checked again. Example, len1 = 300 with breakpoints {5, 40}:
            // 0,5,6,40,41,106,171,236,301.
            if (v-lastv > step) {
                // go back and place value in between
                iter.previous();
                iter.add((lastv+v) / 2);
                iter.previous();
            } else {
                lastv = v;
            }
        }

        // iterate over positions in linked list
        iter = steps.listIterator();
        int breakPointIndex = 0;
        int segStart = iter.next();
        while (iter.hasNext()) {
            int segEnd = iter.next();
            // Each segment resumes the breakpoint scan where the previous one stopped. Every
            // column block rescans the same rows, so it restarts from that index.
            int localBreakPointIndex = breakPointIndex;

            for (int j = 0; j <= len2; j += step) {
                // end of the column block
                int j2 = j + step;
                // Blocks cover columns j to j2-1, and the last is cut at len2. Example, len2 =
                // 250: [0,100), [100,200), [200,251).
                if (j2 > len2+1) {
                    j2 = len2 + 1;
                }
                // scale factor at the start of the block
                double factor = Math.exp(fwdCursor.setPosition(segStart, j) + bwdCursor.setPosition(segStart, j) - lp);
                localBreakPointIndex = breakPointIndex;
                for (int i = segStart; i < segEnd; i++) {
                    // get symbol from first sequence
                    byte sym1 = -1;

                    boolean isBreakPoint = false;
                    if (seq1breakpoints != null && localBreakPointIndex < seq1breakpoints.length) {
                        if (seq1breakpoints[localBreakPointIndex] == i) {
                            isBreakPoint = true;
                            localBreakPointIndex++;
                        }
                    }

                    if (i < len1) {
                        sym1 = sequence1.getResidueIndexAt(i);
                    }
                    // traverse rows in alternating direction so the cursors
                    // only move a single step at a time
                    int j3 = 0;
                    int j4 = 0;
                    int step2 = 0;
                    // Even rows of the segment run left to right and odd rows right to left. Each
                    // row then starts where the previous ended, and both cursors only ever move
                    // one cell.
                    if (((i-segStart)&1) == 0) {
                        j3 = j;
                        j4 = j2;
                        step2 = 1;
                    } else {
                        j3 = j2-1;
                        j4 = j-1;
                        step2 = -1;
                    }
                    for (int j5 = j3; j5 != j4; j5 += step2) {
                        byte sym2 = -1;
                        if (j5 < len2) {
                            sym2 = sequence2.getResidueIndexAt(j5);
                        }
                        // The move factors keep factor equal to the combined scale of the current
                        // cell. This holds only while moves stay one cell long.
                        factor *= fwdCursor.moveTo(i, j5);
                        factor *= bwdCursor.moveTo(i, j5);
                        for (int k = 0; k < 3; k++) {
                            // The arrays are reused across calls, so each cell is cleared before
                            // summing.
                            stepMatrix[k][i][j5] = 0.0;
                        }
                        for (int l = 0; l < stateCount; l++) {
                            if (isBreakPoint && sym2 != -1) {
                                // The breakpoint self-step counts as an insert, since it consumes
                                // only a sequence2 residue.
                                stepMatrix[2][i][j5] += factor * fwdCursor.getValue(l) * bwdCursor.getOffsetValue(i, j5+1, l) * breakState.getProbability(sym2);
                            }
                            if (states[l] instanceof PairHmmMatchState) {
                                if (sym1 == -1 || sym2 == -1) {
                                    continue;
                                }
                                // is of type match
                                for (int k = 0; k < stateCount; k++) {
                                    PairHmmMatchState state = (PairHmmMatchState)states[l];
                                    // stepMatrix[k][i][j] is the posterior of leaving cell (i, j)
                                    // by step type k. Row len1 can only insert and column len2 can
                                    // only delete.
                                    stepMatrix[0][i][j5] += factor * fwdCursor.getValue(k) * bwdCursor.getOffsetValue(i+1,j5+1, l) * transitions[k][l] * state.getProbability(sym1, sym2);
                                }
                            } else if (states[l] instanceof PairHmmDeleteState) {
                                if (sym1 == -1) {
                                    continue;
                                }
                                // is of type delete
                                for (int k = 0; k < stateCount; k++) {
                                    PairHmmDeleteState state = (PairHmmDeleteState)states[l];
                                    stepMatrix[1][i][j5] += factor * fwdCursor.getValue(k) * bwdCursor.getOffsetValue(i+1,j5,l) * transitions[k][l] * state.getProbability(sym1);
                                }
                            } else {
                                if (sym2 == -1) {
                                    continue;
                                }
                                // is of type insert
                                for (int k = 0; k < stateCount; k++) {
                                    PairHmmInsertState state = (PairHmmInsertState)states[l];
                                    stepMatrix[2][i][j5] += factor * fwdCursor.getValue(k) * bwdCursor.getOffsetValue(i,j5+1,l) * transitions[k][l] * state.getProbability(sym2);
                                }
                            }
                        }
                    }
                }
            }
            // The next segment continues both the row range and the breakpoint scan from here.
            segStart = segEnd;
            breakPointIndex = localBreakPointIndex;
        }

    }

    /**
     * Fills the alignment matrix. Each entry (i, j) holds the minimal
     * summed cost of a path from (0, 0) to (i, j), where each step costs
     * one minus its step probability from the step matrix.
     *
     * @see fillStepMatrix
     */
    public void fillAlignMatrix() {

        int len1 = sequence1.getLength();
        int len2 = sequence2.getLength();
        if (alignMatrix == null) {
            alignMatrix = new double[len1+1][len2+1];
        }
        for (int i = 0; i <= len1; i++) {
            for (int j = 0; j <= len2; j++) {
                if (i == 0 && j == 0) {
                    // start, nothing other than set to 0 score
                    alignMatrix[i][j] = 0;
                    continue;
                }
                // Cost per step is 1 minus its posterior, so a match with posterior 0.9 costs 0.1.
                // Any delete plus insert covering the same two residues costs at least 1.
                double p = Double.POSITIVE_INFINITY;
                if (i > 0 && j > 0) {
                    // match step
                    p = alignMatrix[i-1][j-1] + 1 - stepMatrix[0][i-1][j-1];
                }
                if (i > 0) {
                    double p2 = alignMatrix[i-1][j] + 1 - stepMatrix[1][i-1][j];
                    // Strict comparisons keep the match on ties, then the delete, in the same
                    // order getAlignment tests them.
                    if (p2 < p) {
                        p = p2;
                    }
                }
                if (j > 0) {
                    double p2 = alignMatrix[i][j-1] + 1 - stepMatrix[2][i][j-1];
                    if (p2 < p) {
                        p = p2;
                    }
                }
                alignMatrix[i][j] = p;
            }
        }
    }

    /**
     * Returns the best alignment as determined by backtracking through the
     * alignment matrix.
     *
     * @return an alignment of the two sequences.
     */
    public Alignment getAlignment() {
        int p1 = sequence1.getLength(), p2 = sequence2.getLength();
        ArrayList<Boolean> ali1 = new ArrayList<Boolean>();
        ArrayList<Boolean> ali2 = new ArrayList<Boolean>();
        while (p1 > 0 || p2 > 0) {
            // backtrack
            if (p1 > 0 && p2 > 0 && alignMatrix[p1][p2] == alignMatrix[p1-1][p2-1] + 1 - stepMatrix[0][p1-1][p2-1] ) {
                p1--; p2--;
                ali1.add(true); ali2.add(true);
            } else if (p1 > 0 && alignMatrix[p1][p2] == alignMatrix[p1-1][p2] + 1 - stepMatrix[1][p1-1][p2]) {
                p1--;
                ali1.add(true); ali2.add(false);
            } else if (p2 > 0 && alignMatrix[p1][p2] == alignMatrix[p1][p2-1] + 1 - stepMatrix[2][p1][p2-1]) {
                p2--;
                ali1.add(false); ali2.add(true);
            } else {
                // Reached only when no step reproduces the stored cost exactly.
                throw new IllegalStateException("Error in alignment backtracking");
            }
        }

        // The trace was collected from the end back to (0, 0).
        Collections.reverse(ali1);
        Collections.reverse(ali2);
        boolean[][] ali = new boolean[][]{ArrayTools.toPrimitives(ali1
            .toArray(new Boolean[0])),
            ArrayTools.toPrimitives(ali2.toArray(new Boolean[0]))};
        // True marks a residue and false a gap, with both sequences starting at offset 0.
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(
            new Sequence[]{sequence1, sequence2}, new int[]{0, 0}, ali);

    }

    /**
     * Returns the posterior probability of the step taken at each position
     * in an alignment (match, delete or insert). This requires calling
     * methods to fill the step matrix.
     *
     * @param alignment An alignment of this object sequence1 and 
     * sequence2.
     *
     * @return an array of posterior probabilities with length the same
     * as the alignment length
     *
     * @see fillStepMatrix
     */
    public double[] getPosteriorProbabilities(Alignment alignment) {
        int len = alignment.getLength();
        double[] p = new double[len];
        // p1 and p2 count the residues consumed so far; they index the step matrix cell the column
        // leaves.
        int p1 = 0;
        int p2 = 0;
        // just follow the trace of the alignment and read off probabilities.
        for (int i = 0; i < alignment.getLength(); i++) {
            // Only the sign of these positions is used. A column where both are negative leaves
            // p[i] at 0 and does not advance, and row 0 must be sequence1.
            int sp1 = alignment.getSequencePosition(0, i);
            int sp2 = alignment.getSequencePosition(1, i);
            if (sp1 >= 0 && sp2 >= 0) {
                // match
                p[i] = stepMatrix[0][p1][p2];
                p1++; p2++;
            } else if (sp1 >= 0) {
                p[i] = stepMatrix[1][p1][p2];
                p1++;
                // delete
            } else if (sp2 >= 0) {
                p[i] = stepMatrix[2][p1][p2];
                p2++;
                // insert
            }
        }
        return p;
    }


}
