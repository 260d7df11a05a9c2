/*
 * Aligns two alignments to each other, column against column, and builds the merged alignment.
 * join first handles missing states. It then fills three dynamic-programming tables over every
 * pair of prefixes: one ending in two paired columns, one ending in a column of align2 against a
 * gap, and one ending in a column of align1 against a gap. Paired columns score the sum from
 * pairScore, while gaps pay an opening or an extension cost, waived at some ends as maxEndGap
 * decides. A traceback from the best end cell yields two index lists that the alignment factory
 * merges, and addTo writes join's result into its first argument.
 */
package com.zalvevio.base.algo.alignment.emodel.sumpair;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.List;

public class AlignmentJoiner implements Joiner {
    /**
     * Subtracted whenever a gap starts, including a switch from a gap in one alignment straight to
     * a gap in the other.
     */
    private float gapCost;
    /**
     * Subtracted for each further step of a gap that stays in the same alignment.
     */
    private float gapExtCost;
    private Matrix scores;
    /**
     * Decides which end cells of the tables charge nothing for a gap; see the row 0 and last-row
     * tests in join.
     */
    private int maxEndGap;

    /**
     * Create an AlignmentJoiner.
     *
     * @param gapCost    the gap opening cost
     * @param gapExtCost the gap extension cost
     * @param maxEndGap  the maximum end gap
     * @param scores     the scoring matrix
     */
    public AlignmentJoiner(float gapCost, float gapExtCost, int maxEndGap, Matrix scores) {
        this.gapCost = gapCost;
        this.gapExtCost = gapExtCost;
        this.scores = scores;
        this.maxEndGap = maxEndGap;
    }

    /**
     * Joins state1 with state2 in-place of state1.
     *
     * @param state1 the first state
     * @param state2 the second state
     */
    public void addTo(State state1, State state2) {
        // The state1 object stays the same, and setTo makes it take on the joined state, so
        // callers holding state1 see the merged result.
        state1.setTo(join(state1, state2));
    }

    /**
     * Joins state1 with state2 and returns the resulting state.
     * <p/>
     * If one of the states, or its alignment, is missing, a copy of the other state
     * is returned. Otherwise the two alignments are aligned to each other so as to
     * maximize the sum-of-pair score.
     * <p/>
     * Gaps have an opening cost and an extension cost.
     * <p/>
     * The scoring matrix used in the sum-of-pair scores is the one given to the constructor.
     *
     * @param state1 the first state
     * @param state2 the second state
     * @return the resulting state
     */
    public State join(final State state1, final State state2) {
        // Missing inputs are checked before any cast, so a null state, or a state without an
        // alignment, yields a clone of the other one and no tables are built.
        if (state1 == null && state2 == null) {
            return null;
        }
        if (state1 == null) {
            return state2.clone();
        }
        if (state2 == null) {
            return state1.clone();
        }

        // Both states must be AlignmentState; any other State type makes these casts throw
        // ClassCastException.
        Alignment align1 = ((AlignmentState) state1).getAlignment();
        Alignment align2 = ((AlignmentState) state2).getAlignment();

        if (align1 == null) {
            return state2.clone();
        }
        if (align2 == null) {
            return state1.clone();
        }


        int len1 = align1.getLength();
        int len2 = align2.getLength();

        // Each table has one extra row and column for the empty prefix, so cell [i][j] covers the
        // first i columns of align1 and the first j columns of align2. Match ends with both
        // columns paired, Ins ends with column j-1 of align2 against a gap, and Del ends with
        // column i-1 of align1 against a gap.
        float[][] scoreMatch = new float[len1 + 1][len2 + 1];
        float[][] scoreIns = new float[len1 + 1][len2 + 1];
        float[][] scoreDel = new float[len1 + 1][len2 + 1];
        // For each table cell, the x and y arrays hold the previous cell and the type array holds
        // which table it came from: 0 match, 1 insertion, 2 deletion.
        int[][] xIns = new int[len1 + 1][len2 + 1];
        int[][] yIns = new int[len1 + 1][len2 + 1];
        char[][] typeIns = new char[len1 + 1][len2 + 1];
        int[][] xDel = new int[len1 + 1][len2 + 1];
        int[][] yDel = new int[len1 + 1][len2 + 1];
        char[][] typeDel = new char[len1 + 1][len2 + 1];
        int[][] xMatch = new int[len1 + 1][len2 + 1];
        int[][] yMatch = new int[len1 + 1][len2 + 1];
        char[][] typeMatch = new char[len1 + 1][len2 + 1];

        int maxEnd = maxEndGap;

        // Fill dynamic programming matrices
        for (int i = 0; i <= len1; i++) {
            for (int j = 0; j <= len2; j++) {
                // Row-major order makes cells [i][j-1], [i-1][j] and [i-1][j-1] final before cell
                // [i][j] reads them. A cost subtracted from negative infinity keeps it there, and
                // a strict comparison never beats it, so unreachable cells keep negative infinity
                // and zero trace entries.
                scoreMatch[i][j] = Float.NEGATIVE_INFINITY;
                scoreIns[i][j] = Float.NEGATIVE_INFINITY;
                scoreDel[i][j] = Float.NEGATIVE_INFINITY;
                // Only the empty-prefix cell starts as a match with score 0, so every path begins
                // at [0][0].
                if (i == 0 && j == 0) {
                    scoreMatch[i][j] = 0;
                }
                if (j > 0) {
                    float s;
                    // A horizontal step is free in row 0 from column maxEnd on, and in the last
                    // row for columns below len2 - maxEnd. For example, with len2 = 10 and maxEnd
                    // = 2, row 0 is free from j = 2 and row len1 is free for j below 8; elsewhere,
                    // opening from Match pays gapCost.
                    if ((i == 0 && j > maxEnd - 1) || (i == len1 && j < len2 - maxEnd)) {
                        s = scoreMatch[i][j - 1];
                    } else {
                        s = scoreMatch[i][j - 1] - gapCost;
                    }
                    if (s > scoreIns[i][j]) {
                        scoreIns[i][j] = s;
                        xIns[i][j] = i;
                        yIns[i][j] = j - 1;
                        typeIns[i][j] = 0;
                    }

                    // Continuing a horizontal gap pays only gapExtCost, with the same free end
                    // cells.
                    if ((i == 0 && j > maxEnd - 1) || (i == len1 && j < len2 - maxEnd)) {
                        s = scoreIns[i][j - 1];
                    } else {
                        s = scoreIns[i][j - 1] - gapExtCost;
                    }
                    if (s > scoreIns[i][j]) {
                        scoreIns[i][j] = s;
                        xIns[i][j] = i;
                        yIns[i][j] = j - 1;
                        typeIns[i][j] = 1;
                    }
                    // Coming from a vertical gap counts as a new gap and pays gapCost; here the
                    // free last-row cells run up to and including j = len2 - maxEnd.
                    if ((i == 0 && j >= maxEnd) || (i == len1 && j <= len2 - maxEnd)) {
                        s = scoreDel[i][j - 1];
                    } else {
                        s = scoreDel[i][j - 1] - gapCost;
                    }
                    if (s > scoreIns[i][j]) {
                        scoreIns[i][j] = s;
                        xIns[i][j] = i;
                        yIns[i][j] = j - 1;
                        typeIns[i][j] = 2;
                    }
                }
                if (i > 0) {
                    float s;
                    // Vertical steps use up a column of align1; where this test holds the step is
                    // free, for example in column 0 from row maxEnd on, and otherwise the opening
                    // pays gapCost.
                    if ((j == 0 && i >= maxEnd) || (j == len2 && j < len1 - maxEnd)) {
                        s = scoreMatch[i - 1][j];
                    } else {
                        s = scoreMatch[i - 1][j] - gapCost;
                    }
                    if (s > scoreDel[i][j]) {
                        scoreDel[i][j] = s;
                        xDel[i][j] = i - 1;
                        yDel[i][j] = j;
                        typeDel[i][j] = 0;
                    }

                    // Switching from a horizontal gap to a vertical one pays gapCost under the
                    // same test.
                    if ((j == 0 && i >= maxEnd) || (j == len2 && j < len1 - maxEnd)) {
                        s = scoreIns[i - 1][j];
                    } else {
                        s = scoreIns[i - 1][j] - gapCost;
                    }
                    if (s > scoreDel[i][j]) {
                        scoreDel[i][j] = s;
                        xDel[i][j] = i - 1;
                        yDel[i][j] = j;
                        typeDel[i][j] = 1;
                    }

                    // Extending a vertical gap pays gapExtCost.
                    if ((j == 0 && i >= maxEnd) || (j == len2 && j < len1 - maxEnd)) {
                        s = scoreDel[i - 1][j];
                    } else {
                        s = scoreDel[i - 1][j] - gapExtCost;
                    }

                    if (s > scoreDel[i][j]) {
                        scoreDel[i][j] = s;
                        xDel[i][j] = i - 1;
                        yDel[i][j] = j;
                        typeDel[i][j] = 2;
                    }
                }
                if (i > 0 && j > 0) {
                    // Pairing column i-1 of align1 with column j-1 of align2 adds the same
                    // pairScore whichever table the previous cell came from; on ties the earliest
                    // source wins, Match first.
                    float s = scoreMatch[i - 1][j - 1] + pairScore(align1, align2, i - 1, j - 1);
                    if (s > scoreMatch[i][j]) {
                        scoreMatch[i][j] = s;
                        xMatch[i][j] = i - 1;
                        yMatch[i][j] = j - 1;
                        typeMatch[i][j] = 0;
                    }
                    s = scoreIns[i - 1][j - 1] + pairScore(align1, align2, i - 1, j - 1);
                    if (s > scoreMatch[i][j]) {
                        scoreMatch[i][j] = s;
                        xMatch[i][j] = i - 1;
                        yMatch[i][j] = j - 1;
                        typeMatch[i][j] = 1;
                    }

                    s = scoreDel[i - 1][j - 1] + pairScore(align1, align2, i - 1, j - 1);
                    if (s > scoreMatch[i][j]) {
                        scoreMatch[i][j] = s;
                        xMatch[i][j] = i - 1;
                        yMatch[i][j] = j - 1;
                        typeMatch[i][j] = 2;
                    }
                }
            }
        }

        // The traceback starts at the full-length cell, in the table with the highest score there;
        // on equal scores Match wins over Ins, and Ins wins over Del.
        int p1 = len1;
        int p2 = len2;

        int type = 0;
        double s;

        s = scoreMatch[p1][p2];
        if (scoreIns[p1][p2] > s) {
            s = scoreIns[p1][p2];
            type = 1;
        }
        if (scoreDel[p1][p2] > s) {
            s = scoreDel[p1][p2];
            type = 2;
        }

        // Entries are column indices into align1 and align2, or -1 for a gap, and are prepended so
        // the lists run from the first result column to the last. For example, list1 = [0, -1]
        // with list2 = [0, 1] pairs the first columns and then places column 1 of align2 against a
        // gap.
        List<Integer> list1 = new ArrayList<Integer>();
        List<Integer> list2 = new ArrayList<Integer>();

        // Each step emits the column for the current cell's table and then follows the stored
        // predecessor; the loop ends on reaching [0][0].
        do {
            if (type == 0) {
                list1.add(0, p1 - 1);
                list2.add(0, p2 - 1);
                type = typeMatch[p1][p2];
                int newP1 = xMatch[p1][p2];
                p2 = yMatch[p1][p2];
                p1 = newP1;
            } else if (type == 1) {
                list1.add(0, -1);
                list2.add(0, p2 - 1);
                type = typeIns[p1][p2];
                int newP1 = xIns[p1][p2];
                p2 = yIns[p1][p2];
                p1 = newP1;
            } else if (type == 2) {
                list1.add(0, p1 - 1);
                list2.add(0, -1);
                type = typeDel[p1][p2];
                int newP1 = xDel[p1][p2];
                p2 = yDel[p1][p2];
                p1 = newP1;
            }
        } while (p1 != 0 || p2 != 0);

        Alignment result;
        // indices[i][j] is true, if sequence i present at position j of the result alignment
        boolean[][] indices = new boolean[2][list1.size()];
        for (int i = 0; i < list1.size(); i++) {
            indices[0][i] = (list1.get(i) >= 0);
            indices[1][i] = (list2.get(i) >= 0);
        }
        // The factory receives both input alignments, the first entry of each list and the
        // presence table.
        result = FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Alignment[]{align1, align2}, new int[]{list1.get(0), list2.get(0)}, indices);
        align1.increaseUsage();
        align1.decreaseUsage();
        align2.increaseUsage();
        align2.decreaseUsage();

        return new AlignmentState(result);
    }

    /**
     * Sums matrix scores over every pair of one sequence from align1 and one from align2 at the
     * two columns, so 2 sequences against 3 add up to 6 entries. A pair adds nothing if either
     * side has a negative position or a residue index outside the alphabet, so an all-gap column
     * scores 0.
     */
    private float pairScore(Alignment align1, Alignment align2, int pos1, int pos2) {
        // The alphabet size comes from the first sequence of align1 and bounds the residue indices
        // of both alignments.
        int alphaSize = align1.getSequence(0).getAlphabet().size();
        // The returned arrays hold one position per sequence at that column, and negative entries
        // are skipped below as gaps.
        int[] index1 = align1.getSequencePositions(pos1);
        int[] index2 = align2.getSequencePositions(pos2);

        float s = 0f;
        for (int i = 0; i < index1.length; i++) {
            for (int j = 0; j < index2.length; j++) {
                if (index1[i] >= 0 && index2[j] >= 0) {
                    int sym1 = align1.getSequence(i).getResidueIndexAt(index1[i]);
                    int sym2 = align2.getSequence(j).getResidueIndexAt(index2[j]);

                    if (sym1 >= 0 && sym1 < alphaSize && sym2 >= 0 && sym2 < alphaSize) {
                        s += (float) scores.getEntry(sym1, sym2);
                    }
                }
            }
        }
        return s;
    }
}
