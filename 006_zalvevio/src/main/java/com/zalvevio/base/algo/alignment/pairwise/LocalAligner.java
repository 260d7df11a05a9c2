/*
 * Local alignment in three passes. getScore runs calulateForward over both full sequences and
 * stores the best-scoring end cell. getAlignmentIndicesFromLastScore runs calulateBackward from
 * that cell to find the start cell, then aligns between the two cells with align, and
 * getAlignmentFromIndices turns the index pairs into the matcher's alignment.
 */
package com.zalvevio.base.algo.alignment.pairwise;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.base.algo.alignment.pairwise.local.LowLevelLocalAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

import java.util.ArrayList;
import java.util.List;

public class LocalAligner extends AbstractAligner {

    /**
     * Same object as the base field, typed so the local-only methods are reachable without casts.
     */
    protected LowLevelLocalAligner aligner;

    /**
     * Creates a new instance of LocalAligner
     */
    public LocalAligner(LowLevelLocalAligner aligner) {
        super(aligner);
        this.aligner = aligner;
    }

    protected int getScore(Activity progressMeasurer) {
        if (shouldStop()) {
            return Integer.MIN_VALUE;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(0);
        }

        Matcher matcher = aligner.getMatcher();

        if (aligner instanceof ProgressMeasurable) {
            ((ProgressMeasurable) aligner).setActivity(progressMeasurer);
        }
        // The forward score is returned as is; optimalX, optimalY and optimalState are read from
        // the low-level aligner after this run.
        int score = aligner.calulateForward(0, 0, matcher.getLengthOne(), matcher.getLengthTwo());
        if (shouldStop()) {
                return Integer.MIN_VALUE;
        }
        optimalX = aligner.getOptimalX();
        optimalY = aligner.getOptimalY();
        optimalState = aligner.getOptimalState();
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(1);
        }
        return score;
    }

    protected int[][] getAlignmentIndicesFromLastScore(Activity progressMeasurer) {
        if (shouldStop()) {
            return null;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(0);
        }
        Matcher matcher = aligner.getMatcher();

        if (aligner instanceof ProgressMeasurable) {
            ((ProgressMeasurable) aligner).setActivity(getChildMeasurer(progressMeasurer, 0, 0.5));
        }
        // The backward pass takes the first half of progress and the traceback the second.
        aligner.calulateBackward(0, 0, optimalX, optimalY);
        if (shouldStop()) {
            return null;
        }
        int startX = aligner.getOptimalX();
        int startY = aligner.getOptimalY();
        int startState = aligner.getOptimalState();

        // The budget is five cells per residue of sequence one, with a floor of 10000: length 1000
        // gives 10000, length 4000 gives 20000.
        int maxSize = matcher.getLengthOne() * 5;
        if (maxSize < 1000 * 10) {
            maxSize = 1000 * 10;
        }
        List<int[]> results = new ArrayList<int[]>();
        align(results, startX, startY, startState, optimalX, optimalY, optimalState, maxSize, getChildMeasurer(progressMeasurer, 0.5, 1));

        if (shouldStop()) {
            return null;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(1);
        }
        return results.toArray(new int[0][]);
    }

    public Object getAlignmentFromIndices(int[][] indices) {
        Matcher matcher = aligner.getMatcher();

        // Precondition: indices is non-empty; residues[sequence][column] marks the columns where
        // that sequence has a residue.
        boolean[][] residues = new boolean[indices[0].length][indices.length];
        for (int i = 0; i < indices.length; i++) {
            for (int j = 0; j < indices[i].length; j++) {
                residues[j][i] = indices[i][j] >= 0;
            }
        }
        // The first pair is passed unchanged as start positions, so a leading gap stays -1 here.
        return matcher.getAlignment(indices[0], residues);
    }
}
