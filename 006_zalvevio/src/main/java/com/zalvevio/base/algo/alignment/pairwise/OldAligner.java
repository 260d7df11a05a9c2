/*
 * Standalone aligner that takes the low-level aligner per call instead of holding it, with no
 * progress reporting or stop checks. getScore or getScoreLocal runs the score pass and stores the
 * optimal cell, the aligner and whether it was local. getAlignmentFromLastScore then rebuilds the
 * path with align, splitting at middle rows until a piece fits maxSize cells, and builds the
 * matcher's alignment from the index pairs. One of the score methods must run first, or
 * lastAligner is null.
 */
package com.zalvevio.base.algo.alignment.pairwise;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.local.LowLevelLocalAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

import java.util.ArrayList;
import java.util.List;

public class OldAligner {

    protected LowLevelAligner lastAligner = null;
    /**
     * Chooses between the global and local traceback in getAlignmentFromLastScore.
     */
    protected boolean lastWasLocal;
    protected int optimalX;
    protected int optimalY;
    protected int optimalState;

    /**
     * Creates a new instance of OldAligner
     */
    public OldAligner() {
    }

    public int getScore(LowLevelAligner aligner) {
        Matcher matcher = aligner.getMatcher();
        // Only records where the optimal path crosses the middle row of sequence two, not the full
        // path.
        optimalY = matcher.getLengthTwo() / 2;
        optimalX = aligner.calculateOptimalX(0, 0, 0, matcher.getLengthOne(), matcher.getLengthTwo(), -1,
                optimalY);
        optimalState = aligner.getOptimalState();
        lastAligner = aligner;
        lastWasLocal = false;
        return aligner.getOptimalScore();
    }

    public int getScoreLocal(LowLevelLocalAligner aligner) throws PersistenceException {
        Matcher matcher = aligner.getMatcher();
        int score = aligner.calulateForward(0, 0, matcher.getLengthOne(), matcher.getLengthTwo());
        optimalX = aligner.getOptimalX();
        optimalY = aligner.getOptimalY();
        optimalState = aligner.getOptimalState();
        lastAligner = aligner;
        lastWasLocal = true;
        return score;
    }

    public Object getAlignmentFromLastScore() {
        if (lastWasLocal) {
            return getAlignmentFromLastScoreLocal();
        }
        Matcher matcher = lastAligner.getMatcher();

        // The budget is five cells per residue of sequence one plus 100; length 200 gives 1100.
        int maxSize = matcher.getLengthOne() * 5 + 100;
        List<int[]> results = new ArrayList<int[]>();
        // The two halves around the stored midpoint are appended in path order.
        align(lastAligner, results, 0, 0, 0, optimalX, optimalY,
                optimalState, maxSize);
        align(lastAligner, results, optimalX, optimalY, optimalState, matcher.getLengthOne(), matcher.getLengthTwo(), -1, maxSize);

        // array[0] and array[1] mark, per column, whether sequence one and sequence two have a
        // residue there.
        boolean[][] array = new boolean[2][results.size()];
        for (int i = 0; i < results.size(); i++) {
            int[] res = results.get(i);
            array[0][i] = res[0] >= 0;
            array[1][i] = res[1] >= 0;
        }
        // Start positions come from the first column; an empty result falls back to {0, 0}.
        int[] res = (results.size() > 0) ? results.get(0) : new int[]{0, 0};
        return matcher.getAlignment(res, array);
    }

    private Object getAlignmentFromLastScoreLocal() {
        LowLevelLocalAligner localAligner = (LowLevelLocalAligner) lastAligner;
        Matcher matcher = localAligner.getMatcher();

        // The backward pass from the stored end cell finds the start cell of the local alignment.
        localAligner.calulateBackward(0, 0, optimalX, optimalY);
        int startX = localAligner.getOptimalX();
        int startY = localAligner.getOptimalY();
        int startState = localAligner.getOptimalState();

        // The budget is five cells per residue of sequence one: length 1000 gives 5000.
        int maxSize = matcher.getLengthOne() * 5;
        List<int[]> results = new ArrayList<int[]>();
        align(lastAligner, results, startX, startY, startState, optimalX, optimalY, optimalState, maxSize);

        boolean[][] array = new boolean[2][results.size()];
        for (int i = 0; i < results.size(); i++) {
            int[] res = results.get(i);
            array[0][i] = res[0] >= 0;
            array[1][i] = res[1] >= 0;
        }
        int[] res = (results.size() > 0) ? results.get(0) : new int[]{0, 0};
        return matcher.getAlignment(res, array);
    }

    /**
     * Runs the global score pass and then its traceback; getAlignmentLocal does the same for the
     * local pair.
     */
    public Object getAlignment(LowLevelAligner aligner) {
        getScore(aligner);
        return getAlignmentFromLastScore();
    }

    public Object getAlignmentLocal(LowLevelLocalAligner aligner) throws PersistenceException {
        getScoreLocal(aligner);
        return getAlignmentFromLastScore();
    }

    /**
     * Same column conversion and middle-row split as AbstractAligner.align, and the cell count
     * uses long to avoid overflow. Example: x {0,1,1} and y {0,1,2} give {0,0} then {-1,1}.
     */
    protected void align(LowLevelAligner aligner, List<int[]> results, int startX, int startY, int startState, int endX, int endY, int endState, int maxSize) {
        if (((long) endX - startX + 1L) * (endY - startY + 1) <= maxSize) {
            aligner.calculateAlignment(startX, startY, startState, endX, endY, endState);
            int[] pos1 = aligner.getXCoordinates();
            int[] pos2 = aligner.getYCoordinates();

            for (int i = 1; i < pos1.length; i++) {
                int p1 = -1;
                int p2 = -1;
                if (pos1[i] != pos1[i - 1]) {
                    p1 = pos1[i] - 1;
                }
                if (pos2[i] != pos2[i - 1]) {
                    p2 = pos2[i] - 1;
                }
                results.add(new int[]{p1, p2});
            }
            return;
        }

        //get posX for Y
        int midY = (startY + endY) / 2;
        int midX = aligner.calculateOptimalX(startX, startY, startState, endX, endY, endState, midY);
        int midState = aligner.getOptimalState();

        align(aligner, results, startX, startY, startState, midX, midY, midState, maxSize);
        align(aligner, results, midX, midY, midState, endX, endY, endState, maxSize);
    }
}
