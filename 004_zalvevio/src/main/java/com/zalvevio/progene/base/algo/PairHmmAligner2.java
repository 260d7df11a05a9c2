/*
 * Aligns two sequences with a pair hidden Markov model and outputs the alignment that maximises
 * the summed posterior probabilities of its steps. Each state either emits a residue pair, a
 * residue of the first sequence only, or a residue of the second sequence only. Transitions come
 * from stateWeights, where the extra last column is the end weight. Calls must follow the order:
 * set both sequences, computeForward and computeBackward, computePosteriorCounts, computeDpScores,
 * then buildAlignment or columnScores. Each step reads the fields filled by the one before it.
 * Optional breakpoint rows of the first sequence let second-sequence residues be absorbed at
 * background frequency without a state change.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

public abstract class PairHmmAligner2 {
    /**
     * Each entry is tested as SubstitutionProbabilities, then as ResidueFrequencyProvider, and
     * otherwise cast to ResidueWeightProvider, so every state must be one of these three kinds or
     * the cast throws ClassCastException.
     */
    protected SequenceModel [] states;
    /**
     * Holds n + 1 slots, but computeForward reads only the first n as the starting score of each
     * state.
     */
    protected double [] startProbs;
    /**
     * Indexed as [from state][to state]; column n holds the end weight that forwardLikelihood,
     * logLikelihood and computeBackward multiply into the final or initial cells.
     */
    protected double [][] stateWeights;
    private Sequence s1, s2;
    private DynamicProgrammingTable forwardMatrix, backwardMatrix;
    /**
     * Layout is [move kind][row][column]: 0 for a move consuming one residue of each sequence, 1
     * for a move consuming only a first-sequence residue, 2 for a move consuming only a
     * second-sequence residue. Each count is stored at the cell the move starts from.
     */
    private double [][][] posteriorCounts;
    /**
     * Minimum cumulative cost of reaching each cell, where each move costs one minus its posterior
     * count.
     */
    private double [][] dpScores;
    /**
     * Strictly increasing row indices of the first sequence; null disables breakpoint handling
     * everywhere.
     */
    private int [] breakpoints;
    /**
     * Read only when a row matches a breakpoint, so it may stay null while breakpoints is null.
     */
    private ResidueWeightProvider background;

    /**
     * Initialize with a list of HMM states. Transition
     * probabilities and initial probabilities can be set after
     * constructing the object.
     */
    public PairHmmAligner2(SequenceModel [] states) {
        this.states = states;
        int n = states.length;
        // All entries start at zero, so until the caller fills these arrays every start score and
        // transition weight is zero.
        startProbs = new double[n + 1];
        stateWeights = new double[n][n + 1];
    }

    /**
     * Set the first sequence. Can be called more than once; the
     * forward and backward matrices are cleared each time.
     */
    public void setFirstSequence(Sequence s1) {
        this.s1 = s1;
        // Dropping both matrices makes the next compute call allocate them with the new length.
        // posteriorCounts and dpScores are instead reallocated on a size mismatch.
        this.forwardMatrix = null;
        this.backwardMatrix = null;
    }

    /**
     * Set the second sequence. See comments to
     * setFirstSequence.
     */
    public void setSecondSequence(Sequence s2) {
        this.s2 = s2;
        this.forwardMatrix = null;
        this.backwardMatrix = null;
    }

    /**
     * Stores the breakpoints and the background model, then rejects any array that is not strictly
     * increasing. For example, {3, 3} and {5, 2} both throw, while {2, 7} is accepted.
     */
    public void setBreakpoints(int [] breakpoints, ResidueWeightProvider background) {
        this.breakpoints = breakpoints;
        this.background = background;
        // sanity check: increasing values
        if (breakpoints != null) {
            for (int i = 0; i < breakpoints.length - 1; i++) {
                if (breakpoints[i] >= breakpoints[i+1]) {
                    throw new IllegalArgumentException("Breakpoints must be an increasing array of values");
                }
            }
        }
    }

    /**
     * Fills the forward table cell by cell in increasing row and column order. Every cell gathers
     * transitions from its up-left, up and left neighbours according to which residues the target
     * state emits.
     */
    public void computeForward() {
        int l1 = s1.getLength();
        int l2 = s2.getLength();
        int ns = states.length;
        if (forwardMatrix == null) {
            // The table is reused when both sequences are unchanged, because the setters null it
            // whenever a sequence changes.
            forwardMatrix = new ScaledPathModel(l1 + 1, l2 + 1, ns, DynamicProgrammingTable.Ordering.LOW_HIGH);
        }
        // initial values
        for (int i = 0; i < ns; i++) {
            // Only the origin cell receives these start scores; every other cell is built from
            // transitions.
            forwardMatrix.setScore(i, startProbs[i]);
        }
        int breaknum = 0;
        // loop over sequence positions
        for (int i = 0; i <= l1; i++) {
            byte res1 = -1;
            boolean isBreakpoint = false;
            // A single cursor walks the sorted breakpoints as rows increase, so matching depends
            // on the ascending order enforced by setBreakpoints.
            if (this.breakpoints != null && breaknum < this.breakpoints.length && this.breakpoints[breaknum] == i) {
                isBreakpoint = true;
                breaknum += 1;
            }
            if (i > 0) {
                res1 = s1.getResidueIndexAt(i - 1);
            }
            for (int j = 0; j <= l2; j++) {
                byte res2 = -1;
                if (j > 0) {
                    res2 = s2.getResidueIndexAt(j - 1);
                }
                // The origin cell already holds the start scores and consumes no residue, so it
                // gets no incoming transitions.
                if (i <= 0 && j <= 0) {
                    continue;
                }
                // set the current cell before adding transitions
                forwardMatrix.setDirection(i, j);
                // compute cell from indata
                for (int k = 0; k < ns; k++) {
                    // add contribution from breakpoint row
                    if (isBreakpoint && res2 != -1) {
                        // On a breakpoint row, a second-sequence residue can be consumed from the
                        // left cell while staying in the same state k, weighted only by the
                        // background frequency.
                        forwardMatrix.setTransition(i, j - 1, k, k,
                                background.getFrequency(res2));
                    }
                    // The order of these type tests decides the move when a state implements more
                    // than one interface.
                    if (states[k] instanceof SubstitutionProbabilities) {
                        if (res1 == -1 || res2 == -1) {
                            continue;
                        }
                        // Every source state l contributes, weighted by the transition l to k
                        // times the emission of k. For example, an emission of 0.2 and a weight of
                        // 0.5 give a term of 0.1.
                        for (int l = 0; l < ns; l++) {
                            SubstitutionProbabilities sm
                                    = (SubstitutionProbabilities)states[k];
                            forwardMatrix.setTransition(i - 1, j - 1,
                                    l, k, sm.getProbability(res1, res2) * stateWeights[l][k]);
                        }
                    } else if (states[k] instanceof ResidueFrequencyProvider) {
                        if (res1 == -1) {
                            continue;
                        }
                        for (int l = 0; l < ns; l++) {
                            ResidueFrequencyProvider sm
                                    = (ResidueFrequencyProvider)states[k];
                            forwardMatrix.setTransition(i - 1, j,
                                    l, k, sm.getFrequency(res1) * stateWeights[l][k]);
                        }
                    } else {
                        // residue weight provider
                        if (res2 == -1) {
                            continue;
                        }
                        for (int l = 0; l < ns; l++) {
                            // The -1 check above means this branch only runs from column 1 on, so
                            // the left neighbour always exists.
                            ResidueWeightProvider sm = (ResidueWeightProvider)states[k];
                            forwardMatrix.setTransition(i, j - 1,
                                    l, k, sm.getFrequency(res2) * stateWeights[l][k]);
                        }
                    }
                }
                // Each cell is finished before the next setDirection call, so the table is told to
                // close it here.
                forwardMatrix.reset();
            }
        }
    }

    /**
     * Mirrors computeForward from the bottom-right corner, with the neighbours at row + 1 and
     * column + 1. Residue indices are read at i and j rather than i - 1 and j - 1, because here
     * the residue lies between cell (i, j) and its successor.
     */
    public void computeBackward() {
        int l1 = s1.getLength();
        int l2 = s2.getLength();
        int ns = states.length;
        if (backwardMatrix == null) {
            backwardMatrix = new ScaledPathModel(l1 + 1, l2 + 1, ns, DynamicProgrammingTable.Ordering.HIGH_LOW);
        }
        // initial values
        for (int i = 0; i < ns; i++) {
            // The backward recursion starts from each state's end weight, which is column ns of
            // stateWeights.
            backwardMatrix.setScore(i, stateWeights[i][ns]);
        }
        int breaknum = 0;
        if (this.breakpoints != null) {
            // The breakpoint cursor runs from the last entry downwards because rows are visited in
            // decreasing order.
            breaknum = this.breakpoints.length - 1;
        }
        // loop over sequence positions
        for (int i = l1; i >= 0; i--) {
            byte res1 = -1;
            boolean isBreakpoint = false;
            if (this.breakpoints != null && breaknum >= 0 && this.breakpoints[breaknum] == i) {
                isBreakpoint = true;
                breaknum -= 1;
            }
            if (i < l1) {
                res1 = s1.getResidueIndexAt(i);
            }
            for (int j = l2; j >= 0; j--) {
                byte res2 = -1;
                if (j < l2) {
                    res2 = s2.getResidueIndexAt(j);
                }
                // The bottom-right cell holds the end weights set above and has no successor.
                if (i >= l1 && j >= l2) {
                    continue;
                }
                // set the current cell before adding transitions
                backwardMatrix.setDirection(i, j);
                // compute cell from indata
                for (int k = 0; k < ns; k++) {
                    // add contribution from breakpoint row
                    if (isBreakpoint && res2 != -1) {
                        backwardMatrix.setTransition(i, j + 1, k, k,
                                background.getFrequency(res2));
                    }
                    if (states[k] instanceof SubstitutionProbabilities) {
                        if (res1 == -1 || res2 == -1) {
                            continue;
                        }
                        for (int l = 0; l < ns; l++) {
                            SubstitutionProbabilities sm
                                    = (SubstitutionProbabilities)states[k];
                            // The state arguments are swapped relative to computeForward, so the
                            // weight stays stateWeights[l][k] for a move from the current state l
                            // into the emitting state k at the next cell.
                            backwardMatrix.setTransition(i + 1, j + 1,
                                    k, l, sm.getProbability(res1, res2) * stateWeights[l][k]);
                        }
                    } else if (states[k] instanceof ResidueFrequencyProvider) {
                        if (res1 == -1) {
                            continue;
                        }
                        for (int l = 0; l < ns; l++) {
                            ResidueFrequencyProvider sm
                                    = (ResidueFrequencyProvider)states[k];
                            backwardMatrix.setTransition(i + 1, j,
                                    k, l, sm.getFrequency(res1) * stateWeights[l][k]);
                        }
                    } else {
                        // residue weight provider
                        if (res2 == -1) {
                            continue;
                        }
                        for (int l = 0; l < ns; l++) {
                            ResidueWeightProvider sm = (ResidueWeightProvider)states[k];
                            backwardMatrix.setTransition(i, j + 1,
                                    k, l, sm.getFrequency(res2) * stateWeights[l][k]);
                        }
                    }
                }
                backwardMatrix.reset();
            }
        }
    }

    /**
     * Prints one line per column of the second sequence, with each printed value being the
     * column's base score plus the running sum of log factors up to that row.
     */
    public void printForwardMatrix() {
        int l1 = s1.getLength();
        int l2 = s2.getLength();
        ScoreTable sm = forwardMatrix.getScoreTable();
        for (int j = 0; j <= l2; j++) {
            double os = sm.getScore(0, j);
            System.out.printf("%4d", j);
            for (int i = 0; i <= l1; i++) {
                // accumulate the log scaling factors along the row
                os += Math.log(sm.getAlternateScore(i, j));
                System.out.printf(" %9.3f", os);
            }
            System.out.printf("\n");
        }
    }

    /**
     * Each per-state score at the end cell is exponentiated and weighted by that state's end
     * weight. computeForward must have run, or forwardMatrix is null.
     */
    public double forwardLikelihood() {
        double lik = 0.0;
        int l1 = this.s1.getLength();
        int l2 = this.s2.getLength();
        int ns = states.length;
        for (int i = 0; i < ns; i++) {
            double sl = forwardMatrix.getScore(l1, l2, i);
            lik += Math.exp(sl) * stateWeights[i][ns];
        }
        return lik;
    }

    /**
     * Stays in log space: it adds the log of the end-weighted per-state sums to the stored log
     * score of the final cell, instead of exponentiating as forwardLikelihood does.
     */
    public double logLikelihood() {
        // return back end of forward matrix
        int l1 = this.s1.getLength();
        int l2 = this.s2.getLength();
        int ns = states.length;
        ScoreTable sm = forwardMatrix.getScoreTable();
        double ll = sm.getScore(l1, l2);
        double sum = 0.0;
        for (int i = 0; i < ns; i++) {
            sum += sm.getSum(i) * stateWeights[i][ns];
        }
        return ll + Math.log(sum);
    }

    /**
     * Combines forward and backward values into a posterior for each move out of each cell,
     * normalised by the log likelihood. Both matrices must already be computed for the current
     * sequences.
     */
    public void computePosteriorCounts() {
        int l1 = this.s1.getLength();
        int l2 = this.s2.getLength();
        int ns = this.states.length;
        // log likelihood, used to normalize the probabilities
        double loglik = logLikelihood();
        // Arrays are kept across calls and reallocated only when the sequence lengths change.
        if (posteriorCounts == null || posteriorCounts[0].length != l1 + 1 || posteriorCounts[0][0].length != l2 + 1) {
            posteriorCounts = new double[3][l1 + 1][l2 + 1];
        }
        // access underlying matrices
        ScoreTable sm = forwardMatrix.getScoreTable();
        ScoreTable bm = backwardMatrix.getScoreTable();

        // The first sequence is split into blocks starting at each
        // breakpoint and just after it (and at both ends of the
        // sequence); blocks longer than block_length are split in the
        // middle. Posterior counts are then computed block by block.

        // a list for block starting points
        LinkedList<Integer> breakpoint_list = new LinkedList<Integer>();
        // Starting far above any list value makes the first difference negative, so the first
        // entry is never split against.
        int prev_bpoint = 10000; // arbitrary large number
        int block_length = 100; // length of a block

        if (this.breakpoints != null) {
            for (int i = 0; i < this.breakpoints.length; i++) {
                breakpoint_list.add(this.breakpoints[i]);
                breakpoint_list.add(this.breakpoints[i]+1);
            }
            // The block list always starts at 0 and ends at l1 + 1, so the row loops below cover
            // rows 0 to l1. A breakpoint at l1 already supplies l1 + 1 and is not appended twice.
            if (breakpoint_list.getFirst() != 0) {
                breakpoint_list.addFirst(0);
            }
            // make sure the list ends after the last position
            if (breakpoint_list.getLast() != l1+1) {
                breakpoint_list.addLast(l1+1);
            }

        } else {
            breakpoint_list.addFirst(0);
            breakpoint_list.addLast(l1+1);
        }

        // Any gap above block_length gets its midpoint inserted, and the cursor steps back so the
        // new point is checked again. For example, [0, 251] becomes [0, 62, 125, 188, 251].
        // Consecutive breakpoints such as 5 and 6 leave the duplicate 6, which forms an empty
        // block whose row loop never runs.
        for (ListIterator<Integer> it = breakpoint_list.listIterator(); it.hasNext();) {
            int next_bpoint = it.next();
            if (next_bpoint - prev_bpoint > block_length) {
                // insert a breakpoint at the middle
                it.previous();
                it.add((prev_bpoint+next_bpoint)/2);
                it.previous();
                continue;
            }
            prev_bpoint = next_bpoint;
        }

        // Compute posterior probabilities block by block

        // initialize iterator and breaks
        int bk = 0;
        ListIterator<Integer> it = breakpoint_list.listIterator();
        int block_start = it.next();
        while (it.hasNext()) {

            int block_end = it.next();
            int bk_start = bk;

            for (int block_j = 0; block_j <= l2; block_j += block_length) {

                // Columns are cut into spans of at most 100, and block_j_max is exclusive and
                // capped at l2 + 1. The running product Zx is restarted from the stored forward
                // and backward log scores at each span's corner, so it is never carried across
                // more than one block.
                int block_j_max = block_j + block_length;
                if (block_j_max > l2+1) {
                    block_j_max = l2+1;
                }
                // block initial column
                double Zx = Math.exp(sm.getScore(block_start, block_j) + bm.getScore(block_start, block_j) - loglik);

                // The breakpoint cursor is rewound for every column span, because each span
                // rescans the same rows of the block.
                bk = bk_start;

                for (int i = block_start; i < block_end; i++) {
                    byte res1 = -1;
                    boolean isBreakpoint = false;
                    if (this.breakpoints != null && bk < this.breakpoints.length && this.breakpoints[bk] == i) {
                        isBreakpoint = true;
                        bk += 1;
                    }
                    if (i < l1) {
                        res1 = s1.getResidueIndexAt(i);
                    }

                    // walk the columns back and forth in alternating rows
                    int j, j_max, j_inc;
                    // Even rows of the block run left to right and odd rows right to left, so each
                    // visited cell is adjacent to the previous one while Zx is multiplied by
                    // per-cell factors.
                    if ((i - block_start) % 2 == 0) {
                        j = block_j;
                        j_max = block_j_max;
                        j_inc = 1;
                    } else {
                        j = block_j_max-1;
                        j_max = block_j-1;
                        j_inc = -1;
                    }

                    while (j != j_max) {

                        byte res2 = -1;
                        if (j < l2) {
                            res2 = s2.getResidueIndexAt(j);
                        }
                        // compute Zx in arbitrary direction
                        Zx = Zx * sm.getAlternateScore(i, j) * bm.getAlternateScore(i, j);

                        // set posterior counts to zero
                        for (int t = 0; t < 3; t++) {
                            // Cells are overwritten rather than accumulated across calls, so stale
                            // values from an earlier run never leak in.
                            posteriorCounts[t][i][j] = 0.0;
                        }
                        // add contribution from each state
                        for (int k = 0; k < ns; k++) {
                            // breakpoint row
                            if (isBreakpoint && res2 != -1) {
                                // This mirrors the breakpoint transition of the forward and
                                // backward passes and is counted as a second-sequence-only move.
                                posteriorCounts[2][i][j] += Zx * sm.getSum(k) * bm.getWeightedScore(i, j + 1, k) * background.getFrequency(res2);
                            }
                            if (states[k] instanceof SubstitutionProbabilities) {
                                // Besides meaning no residue, the -1 markers at row l1 or column
                                // l2 keep the i + 1 and j + 1 lookups inside the (l1 + 1) by (l2 +
                                // 1) table.
                                if (res1 == -1 || res2 == -1) {
                                    continue;
                                }
                                for (int l = 0; l < ns; l++) {
                                    SubstitutionProbabilities sp = (SubstitutionProbabilities)states[k];
                                    // alignment: M[i,j] += Zx * Z[l] * bm[i+1,j+1,k] * stateWeights[l,k] * sp[i,j,k,l]
                                    posteriorCounts[0][i][j] += Zx * sm.getSum(l) * bm.getWeightedScore(i + 1, j + 1, k) * stateWeights[l][k] * sp.getProbability(res1, res2);
                                }
                            } else if (states[k] instanceof ResidueFrequencyProvider) {
                                if (res1 == -1) {
                                    continue;
                                }
                                for (int l = 0; l < ns; l++) {
                                    ResidueFrequencyProvider sp = (ResidueFrequencyProvider)states[k];
                                    // vertical gap: Mh[i,j] += Zx * Z[l] * bm[i+1,j,k] * stateWeights[l,k] * sp[i,j,k,l]
                                    posteriorCounts[1][i][j] += Zx * sm.getSum(l) * bm.getWeightedScore(i + 1, j, k) * stateWeights[l][k] * sp.getFrequency(res1);
                                }
                            } else {
                                // residue weight provider
                                if (res2 == -1) {
                                    continue;
                                }
                                for (int l = 0; l < ns; l++) {
                                    ResidueWeightProvider sp = (ResidueWeightProvider)states[k];
                                    // horizontal gap: Mg[i,j] += Zx * Z[l] * bm[i,j+1,k] * stateWeights[l,k] * sp[i,j,k,l]
                                    posteriorCounts[2][i][j] += Zx * sm.getSum(l) * bm.getWeightedScore(i, j + 1, k) * stateWeights[l][k] * sp.getFrequency(res2);
                                }
                            }
                        }

                        j += j_inc;
                    }

                }
            }



            // Reset block_start
            block_start = block_end;
        }
    }

    /**
     * A minimum-cost path search in which each move costs one minus the posterior count stored at
     * its starting cell. Cheap paths therefore follow high-posterior moves; for example, a match
     * posterior of 0.9 from the origin gives dpScores[1][1] = 0.1. It needs posteriorCounts sized
     * for the current sequences.
     */
    public void computeDpScores() {
        int l1 = this.s1.getLength();
        int l2 = this.s2.getLength();

        if (dpScores == null || dpScores.length != l1 + 1 || dpScores[0].length != l2 + 1) {
            dpScores = new double[l1+1][l2+1];
        }
        for (int i = 0; i <= l1; i++) {
            for (int j = 0; j <= l2; j++) {
                if (i == 0 && j == 0) {
                    dpScores[i][j] = 0.0;
                } else {
                    double score = Double.POSITIVE_INFINITY;
                    if (i > 0 && j > 0) {
                        // Only the diagonal move can set the initial value, so a cell in row 0 or
                        // column 0 starts from infinity and takes one of the gap moves.
                        score = dpScores[i-1][j-1] + 1.0 - posteriorCounts[0][i-1][j-1];
                    }
                    if (i > 0) {
                        double score2 = dpScores[i-1][j] + 1.0 - posteriorCounts[1][i-1][j];
                        // Strict comparison keeps the earlier candidate on ties, so the diagonal
                        // wins, then the first-sequence-only move. buildAlignment tests the moves
                        // in the same order.
                        if (score2 < score) {
                            score = score2;
                        }
                    }
                    if (j > 0) {
                        double score3 = dpScores[i][j-1] + 1.0 - posteriorCounts[2][i][j-1];
                        if (score3 < score) {
                            score = score3;
                        }
                    }
                    dpScores[i][j] = score;
                }
            }
        }
    }

    /**
     * Traces back from the bottom-right cell by recomputing each candidate expression exactly as
     * computeDpScores did, so exact double equality finds the move that produced each cell.
     */
    public Alignment buildAlignment() {
        // start at end
        int i = s1.getLength();
        int j = s2.getLength();

        ArrayList<Boolean> gl1 = new ArrayList<Boolean>();
        ArrayList<Boolean> gl2 = new ArrayList<Boolean>();
        while (true) {

            if (i <= 0 && j <= 0) {
                break;
            }
            // determine branch
            if (i > 0 && j > 0 && dpScores[i][j] ==
                    dpScores[i-1][j-1] + 1.0 - posteriorCounts[0][i-1][j-1]) {
                // alignment move
                --i;
                --j;
                gl1.add(true);
                gl2.add(true);
            } else if (i > 0 && dpScores[i][j] ==
                    dpScores[i-1][j] + 1.0 - posteriorCounts[1][i-1][j]) {
                // horizontal gap move
                --i;
                gl1.add(true);
                gl2.add(false);

            } else if (j > 0 && dpScores[i][j] ==
                    dpScores[i][j-1] + 1.0 - posteriorCounts[2][i][j-1]) {
                // vertical gap move
                --j;
                gl1.add(false);
                gl2.add(true);
            } else {
                // Reached when no move reproduces the stored score, for example if dpScores and
                // posteriorCounts come from different runs.
                throw new IllegalStateException("Error in alignment backtracking");
            }
        }
        // reverse aligned move lists
        Collections.reverse(gl1);
        Collections.reverse(gl2);

        boolean[][] gapLists = new boolean[2][];
        gapLists[0] = ArrayTools.toPrimitives(gl1.toArray(new Boolean[0]));
        gapLists[1] = ArrayTools.toPrimitives(gl2.toArray(new Boolean[0]));

        // create alignment object
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] {s1,s2}, new int[] {0,0}, gapLists);
    }

    /**
     * Each column is scored with the posterior of the move it represents, and p1 and p2 track the
     * start cell of that move. For columns (pair, first only, second only), the reads are
     * posteriorCounts[0][0][0], then [1][1][1], then [2][2][1].
     */
    public double [] columnScores(Alignment aln) {
        // compute scores for alignment columns
        double [] scores = new double[aln.getLength()];
        int p1 = 0;
        int p2 = 0;
        for (int i = 0; i < aln.getLength(); i++) {
            int s1idx = aln.getSequencePosition(0, i);
            int s2idx = aln.getSequencePosition(1, i);

            if (s1idx >= 0 && s2idx >= 0) {
                // A column with no residue in either sequence matches none of the branches and
                // keeps the default score 0.
                scores[i] = posteriorCounts[0][p1][p2];
                p1 += 1;
                p2 += 1;
            } else if (s1idx >= 0) {
                scores[i] = posteriorCounts[1][p1][p2];
                p1 += 1;
            } else if (s2idx >= 0) {
                scores[i] = posteriorCounts[2][p1][p2];
                p2 += 1;
            }
        }
        return scores;
    }

}
