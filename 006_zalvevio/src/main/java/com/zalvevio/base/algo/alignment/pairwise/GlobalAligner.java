/*
 * Global alignment over both full sequences, from cell (0, 0) in state 0 to the end cell with end
 * state -1. When the whole matrix fits the cell budget, getScore aligns at once and caches the
 * index pairs. Otherwise it records only where the optimal path crosses the middle row of sequence
 * two, and getAlignmentIndicesFromLastScore later aligns the two halves around that cell.
 * getAlignmentFromIndices turns the pairs into the matcher's alignment.
 */
package com.zalvevio.base.algo.alignment.pairwise;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

import java.util.ArrayList;
import java.util.List;

public class GlobalAligner extends AbstractAligner {

    /**
     * Index pairs from a full-matrix score run, or null when only the midpoint was stored.
     */
    private int[][] alignmentIndices;

    /**
     * Creates a new instance of GlobalAligner
     */
    public GlobalAligner(LowLevelAligner aligner) {
        super(aligner);
    }

    protected int getScore(Activity progressMeasurer) {
        int maxSize = getMaxCells();
        if (shouldStop()) {
            return Integer.MIN_VALUE;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(0);
        }

        Matcher matcher = aligner.getMatcher();

        // Example: lengths 100 and 200 need 101 * 201 = 20301 cells, so a budget of at least 20301
        // takes the direct path.
        if (maxSize >= (matcher.getLengthOne() + 1L) * (matcher.getLengthTwo() + 1)) {
            List<int[]> results = new ArrayList<int[]>();
            align(results, 0, 0, 0, matcher.getLengthOne(), matcher.getLengthTwo(), -1, maxSize, progressMeasurer);
            alignmentIndices = results.toArray(new int[0][]);
        } else {
            alignmentIndices = null;

            optimalY = matcher.getLengthTwo() / 2;
            if (aligner instanceof ProgressMeasurable) {
                ((ProgressMeasurable) aligner).setActivity(progressMeasurer);
            }
            optimalX = aligner.calculateOptimalX(0, 0, 0, matcher.getLengthOne(), matcher.getLengthTwo(), -1, optimalY);
            if (shouldStop()) {
                return Integer.MIN_VALUE;
            }
            optimalState = aligner.getOptimalState();
            if (progressMeasurer != null) {
                progressMeasurer.setProgress(1);
            }
        }
        // Both branches return the low-level aligner's optimal score from its last run.
        return aligner.getOptimalScore();
    }

    protected int[][] getAlignmentIndicesFromLastScore(Activity progressMeasurer) {
        if (alignmentIndices != null) {
            return alignmentIndices;
        }
        Matcher matcher = aligner.getMatcher();

        int maxSize = getMaxCells();
        List<int[]> results = new ArrayList<int[]>();
        align(results, 0, 0, 0, optimalX, optimalY,
                optimalState, maxSize, getChildMeasurer(progressMeasurer, 0, 0.5));
        align(results, optimalX, optimalY, optimalState, matcher.getLengthOne(), matcher.getLengthTwo(),
                -1, maxSize, getChildMeasurer(progressMeasurer, 0.5, 1));
        return results.toArray(new int[0][]);
    }

    public Object getAlignmentFromIndices(int[][] indices) {
        Matcher matcher = aligner.getMatcher();

        // Precondition: indices is non-empty. residues[sequence][column] is true where that
        // sequence has a residue in that column.
        boolean[][] residues = new boolean[indices[0].length][indices.length];
        for (int i = 0; i < indices.length; i++) {
            for (int j = 0; j < indices[i].length; j++) {
                residues[j][i] = indices[i][j] >= 0;
            }
        }

        int[] startPos = indices[0].clone();
        for (int i = 0; i < startPos.length; i++) {
            if (startPos[i] < 0) {
                // A gap in the first column maps -1 to 0, so a sequence that starts with a gap
                // starts at its first residue.
                startPos[i] = -(startPos[i] + 1);
            }
        }
        return matcher.getAlignment(startPos, residues);
    }
}
