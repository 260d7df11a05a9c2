/*
 * Merges the alignments held by two AlignmentState objects into one by aligning them column
 * against column with an affine-gap dynamic program. join fills three score tables (match, gap in
 * the first input, gap in the second), each with back-pointers, then traces back from the best of
 * the three at the far corner. It hands the resulting column pairing to the alignment factory.
 * residueScore supplies the sum-of-pairs score of one column pair, and addTo writes a join result
 * back into the first state.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins two alignment states by aligning their alignments. This is a costly operation for a long alignment slice.
 */
public class AlignmentJoiner implements Joiner {

    /**
     * Substitution matrix to score alignments with
     */
    private Matrix substitutionMatrix;


    /**
     * Cost for opening an indel
     */
    private float gapOpenCost;

    /**
     * Cost for continuing an indel
     */
    private float gapExtendCost;



    /**
     * Width used to decide which end gaps are free of cost.
     */
    private int bandWidth;

    public AlignmentJoiner(float gapOpenCost, float gapExtendCost, int bandWidth, Matrix substitutionMatrix) {
        this.gapOpenCost = gapOpenCost;
        this.gapExtendCost = gapExtendCost;
        this.substitutionMatrix = substitutionMatrix;
        this.bandWidth = bandWidth;
    }

    /**
     * state1 must be non-null. When state2 is null, the join is a clone of state1 holding the same
     * alignment, so setTo leaves its usage untouched.
     */
    public void addTo(State state1, State state2) {
        state1.setTo(join(state1, state2));
    }

    /**
     * A null state, or a state without an alignment, short-circuits to a clone of the other side.
     * Otherwise both states must be AlignmentState instances or the casts fail.
     */
    public State join(State state1, State state2) {
        // Handle null values
        boolean nullState1 = state1 == null;
        boolean nullState2 = state2 == null;
        if (nullState1 && nullState2) {
            return null;
        } else if (nullState1) {
            return state2.clone();
        } else if (nullState2) {
            return state1.clone();
        }

        // Handle null alignments
        Alignment a1 = ((AlignmentState) state1).getAlignment();
        Alignment a2 = ((AlignmentState) state2).getAlignment();
        if (a1 == null) {
            return state2.clone();
        } else if (a2 == null) {
            return state1.clone();
        }

        // Do the align

        int len1 = a1.getLength();
        int len2 = a2.getLength();
        // Tables are indexed by prefix lengths. NEG_INF_scores ends by pairing a1 column i-1 with
        // a2 column j-1 (state 0), del1 ends with an a2 column against a gap in a1 (state 1), and
        // del2 ends with an a1 column against a gap in a2 (state 2).
        float[][] NEG_INF_scores = new float[len1+1][len2+1];
        float[][] del1_scores = new float[len1+1][len2+1];
        float[][] del2_scores = new float[len1+1][len2+1];
        int[][] prev1_i = new int[len1+1][len2+1];
        int[][] prev1_j = new int[len1+1][len2+1];
        char[][] prev1_state = new char[len1+1][len2+1];
        int[][] prev2_i = new int[len1+1][len2+1];
        int[][] prev2_j = new int[len1+1][len2+1];
        char[][] prev2_state = new char[len1+1][len2+1];
        int[][] prevNEG_INF_i = new int[len1+1][len2+1];
        int[][] prevNEG_INF_j = new int[len1+1][len2+1];
        char[][] prevNEG_INF_state = new char[len1+1][len2+1];

        int band = bandWidth;

        // Row-major filling makes each [i][j-1], [i-1][j] and [i-1][j-1] cell final before it is
        // read. Cells start at negative infinity so unreachable ones never win a strict >
        // comparison; only the empty-prefix corner starts at 0.
        for(int i = 0; i<=len1; i++){
            for(int j = 0; j<=len2; j++){
                NEG_INF_scores[i][j] = Float.NEGATIVE_INFINITY;
                del1_scores[i][j] = Float.NEGATIVE_INFINITY;
                del2_scores[i][j] = Float.NEGATIVE_INFINITY;
                if ((i==0) && (j==0)){
                    NEG_INF_scores[i][j] = 0;

                }

                // Moves along j into state 1. No gap cost is subtracted on row 0 when j > band-1,
                // nor on the last row when j < len2-band. With band 3 on row 0, j=1 and j=2 are
                // charged, and from j=3 on the gap is free.
                if (j>0){
                    // End gaps beyond the band width are not charged
                    boolean bestInsideBand = (i==0 && j>band-1) ||  (i==len1 && j<len2-band);
                    float score_score = NEG_INF_scores[i][j-1];
                    score_score = bestInsideBand?score_score:score_score-gapOpenCost;

                    if(score_score>del1_scores[i][j]){
                        del1_scores[i][j] = score_score;
                        prev1_i[i][j]= i;
                        prev1_j[i][j]= j-1;
                        prev1_state[i][j] = 0;
                    }

                    float del1_score = del1_scores[i][j-1];
                    del1_score = bestInsideBand?del1_score:del1_score-gapExtendCost;

                    if(del1_score>del1_scores[i][j]){
                        del1_scores[i][j] = del1_score;
                        prev1_i[i][j]= i;
                        prev1_j[i][j]= j-1;
                        prev1_state[i][j] = 1;
                    }

                    // The step from state 2 uses its own free test (j >= band or j <= len2-band)
                    // and charges an opening cost.
                    float del2_score = del2_scores[i][j-1];
                    bestInsideBand = (i==0 && j>=band) ||  (i==len1 && j<=len2-band);
                    del2_score = bestInsideBand?del2_score:del2_score-gapOpenCost;

                    if(del2_score>del1_scores[i][j]){
                        del1_scores[i][j] = del2_score;
                        prev1_i[i][j]= i;
                        prev1_j[i][j]= j-1;
                        prev1_state[i][j] = 2;
                    }
                }
                // Moves along i into state 2. The cost is free when j==0 and i >= band, or when
                // j==len2 and j < len1-band. Otherwise leaving state 0 or 1 costs gapOpenCost and
                // staying in state 2 costs gapExtendCost.
                if (i>0){

                    boolean bestInsideBand = (j==0 && i>=band) ||  (j==len2 && j<len1-band);
                    float score_score = NEG_INF_scores[i-1][j];
                    score_score = bestInsideBand?score_score:score_score-gapOpenCost;

                    if(score_score>del2_scores[i][j]){
                        del2_scores[i][j] = score_score;
                        prev2_i[i][j]= i-1;
                        prev2_j[i][j]= j;
                        prev2_state[i][j] = 0;
                    }

                    float del1_score = del1_scores[i-1][j];
                    del1_score = bestInsideBand?del1_score:del1_score-gapOpenCost;

                    if(del1_score>del2_scores[i][j]){
                        del2_scores[i][j] = del1_score;
                        prev2_i[i][j]= i-1;
                        prev2_j[i][j]= j;
                        prev2_state[i][j] = 1;
                    }

                    float del2_score = del2_scores[i-1][j];
                    bestInsideBand = (j==0 && i>=band) ||  (j==len2 && j<len1-band);
                    del2_score = bestInsideBand?del2_score:del2_score-gapExtendCost;

                    if(del2_score>del2_scores[i][j]){
                        del2_scores[i][j] = del2_score;
                        prev2_i[i][j]= i-1;
                        prev2_j[i][j]= j;
                        prev2_state[i][j] = 2;
                    }
                }
                // A match may follow any of the three states, each adding the score of a1 column
                // i-1 against a2 column j-1. Strict comparisons keep the earlier candidate on
                // ties.
                if (i>0 && j>0){

                    float diag_score = NEG_INF_scores[i-1][j-1]+residueScore(a1,a2,i-1,j-1);
                    if(diag_score>NEG_INF_scores[i][j]){
                        NEG_INF_scores[i][j] = diag_score;
                        prevNEG_INF_i[i][j]= i-1;
                        prevNEG_INF_j[i][j]= j-1;
                        prevNEG_INF_state[i][j] = 0;
                    }

                    diag_score = del1_scores[i-1][j-1]+residueScore(a1,a2,i-1,j-1);
                    if(diag_score>NEG_INF_scores[i][j]){
                        NEG_INF_scores[i][j] = diag_score;
                        prevNEG_INF_i[i][j]= i-1;
                        prevNEG_INF_j[i][j]= j-1;
                        prevNEG_INF_state[i][j] = 1;
                    }

                    diag_score = del2_scores[i-1][j-1]+residueScore(a1,a2,i-1,j-1);
                    if(diag_score>NEG_INF_scores[i][j]){
                        NEG_INF_scores[i][j] = diag_score;
                        prevNEG_INF_i[i][j]= i-1;
                        prevNEG_INF_j[i][j]= j-1;
                        prevNEG_INF_state[i][j] = 2;
                    }
                }
            }
        }

        // Determine the last state in the optimal alignment
        int curI = len1;
        int curJ = len2;
        char curState = 0;
        float highScore = NEG_INF_scores[curI][curJ];
        if (del1_scores[curI][curJ] > highScore) {
            highScore = del1_scores[curI][curJ];
            curState = 1;
        }
        if (del2_scores[curI][curJ] > highScore) {
            highScore = del2_scores[curI][curJ];
            curState = 2;
        }

        // Pairs are prepended while walking backwards, so the lists end in left-to-right order. A
        // -1 means that input has a gap in that output column.
        List<Integer> i_lst = new ArrayList<Integer>();
        List<Integer> j_lst = new ArrayList<Integer>();

        // Example: with a1 of length 2 and a2 of length 1, corner (2,1) in state 2 prepends (1,-1)
        // and points to (1,1) in state 0. That cell prepends (0,0) and reaches (0,0), giving i_lst
        // [0,1] and j_lst [0,-1].
        do{
            if (curState==0){
                i_lst.add(0,curI-1);
                j_lst.add(0,curJ-1);
                int next_curI = prevNEG_INF_i[curI][curJ];
                int next_curJ = prevNEG_INF_j[curI][curJ];
                curState = prevNEG_INF_state[curI][curJ];
                curI = next_curI;
                curJ = next_curJ;
            } else if (curState==1){
                i_lst.add(0,-1);
                j_lst.add(0,curJ-1);

                int next_curI = prev1_i[curI][curJ];
                int next_curJ = prev1_j[curI][curJ];
                curState = prev1_state[curI][curJ];
                curI = next_curI;
                curJ = next_curJ;
            } else if (curState==2){
                i_lst.add(0,curI-1);
                j_lst.add(0,-1);

                int next_curI = prev2_i[curI][curJ];
                int next_curJ = prev2_j[curI][curJ];
                curState = prev2_state[curI][curJ];
                curI = next_curI;
                curJ = next_curJ;
            }
        } while (curI!=0 ||  curJ!=0);

        // Mark the columns in which each alignment has a residue column
        boolean[][] hasRealAt = new boolean[2][i_lst.size()];
        for (int el = 0; el < i_lst.size(); el++) {
            hasRealAt[0][el] = i_lst.get(el) >= 0;
            hasRealAt[1][el] = j_lst.get(el) >= 0;
        }

        // The offsets are the a1 and a2 column indexes of the first output column, and are -1 for
        // an input that starts with a gap.
        Alignment a = FactoryManager.getInstance().getAlignmentFactory().createAlignment(
                new Alignment[] {a1, a2}, new int[] {i_lst.get(0), j_lst.get(0)}, hasRealAt);


        // Release the old alignment
        a1.increaseUsage();
        a1.decreaseUsage();
        a2.increaseUsage();
        a2.decreaseUsage();

        return new AlignmentState(a);
    }

    /**
     * Every sequence of aligned1's column is paired with every sequence of aligned2's column, so 2
     * and 3 sequences give up to 6 matrix lookups. The result is 0 when no pair qualifies.
     */
    private float residueScore(Alignment aligned1, Alignment aligned2, int pos1, int pos2) {


        // Handle gaps and generic residues
        byte symbolCount = aligned1.getSequence(0).getAlphabet().size();

        int[] positions1 = aligned1.getSequencePositions(pos1); // TODO: Consider getSequenceIndexes
        int[] positions2 = aligned2.getSequencePositions(pos2); // TODO: Consider getSequenceIndexes
        float score = 0;
        for (int i = 0; i < positions1.length; i++) {
            for (int j = 0; j < positions2.length; j++) {
                // Gaps add nothing to the score
                if (positions1[i] >= 0 && positions2[j] >= 0) {
                    byte r1 = aligned1.getSequence(i).getResidueIndexAt(positions1[i]);
                    byte r2 = aligned2.getSequence(j).getResidueIndexAt(positions2[j]);

                    if (r1 >= 0 && r1 < symbolCount && r2 >= 0 && r2 < symbolCount) {
                        score += (float)substitutionMatrix.getEntry(r1, r2);
                    }
                }
            }
        }

        return score;
    }
}
