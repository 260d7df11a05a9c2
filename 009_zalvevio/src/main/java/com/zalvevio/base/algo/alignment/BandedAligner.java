package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;

import java.util.ArrayList;
import java.util.List;

/**
 * Aligner that fills the whole matrix when it fits within the band size and
 * otherwise splits it at its middle column.
 */
public class BandedAligner extends AlignmentAlgorithm
{
    private int[][] cachedPaths;

    public BandedAligner(Aligner aligner)
    {
        super(aligner);
    }

    /**
     * Do the actual computing of the score
     *
     * @param p Status updates
     * @return The score
     */
    @Override
    protected int computeScore(Activity p)
    {
        int bandSize = getBandWidth();
        // Integer.MIN_VALUE marks a stopped run rather than a real score.
        if (shouldStop())
            return Integer.MIN_VALUE;
        if (p != null)
            p.setProgress(0);

        AlignmentMatrix matrix = aligner.getMatrix();

        // The whole matrix fits when the band covers every cell, including row and column zero.
        // For example, lengths 3 and 4 give 4 * 5 = 20 cells.
        if (bandSize >= (matrix.getLengthI() + 1) * (matrix.getLengthJ() + 1))
        {
            // the whole matrix fits, so the paths are computed and cached at once
            List<int[]> paths = new ArrayList<int[]>();
            fillPaths(paths, 0, 0, 0, matrix.getLengthI(), matrix.getLengthJ(),
                    -1, bandSize, p);
            // Cached so buildPaths can return it without filling again. The other branch clears
            // it, so paths from an earlier run are never returned.
            cachedPaths = paths.toArray(new int[0][]);
            return aligner.getScore();
        }
        else
            cachedPaths = null;

        // Split at the middle column. For example, lengthJ 7 gives endJ 3.
        endJ = matrix.getLengthJ() / 2;
        if (aligner instanceof ProgressMeasurable)
            ((ProgressMeasurable)aligner).setActivity(p);
        // The crossing row, read together with the band below, is where buildPaths joins its two
        // halves.
        endI = aligner.findCrossingRow(0, 0, 0, matrix.getLengthI(), matrix.getLengthJ(), -1, endJ);
        if(shouldStop())
            return Integer.MIN_VALUE;
        band = aligner.getBand();
        if (p != null)
            p.setProgress(1);
        return aligner.getScore();
    }

    /**
     * Build the paths, reusing the cached paths if present.
     *
     * @param p Status updates
     * @return The paths
     */
    @Override
    protected int[][] buildPaths(Activity p)
    {
        // check for cached array
        if (cachedPaths != null)
            return cachedPaths;

        AlignmentMatrix matrix = aligner.getMatrix();
        int bandSize = getBandWidth();
        List<int[]> paths = new ArrayList<int[]>();

        // from the start to the split point
        fillPaths(paths, 0, 0, 0, endI, endJ, band, bandSize,
                subActivity(p, 0, 0.5));
        // from the split point to the end
        fillPaths(paths, endI, endJ, band, matrix.getLengthI(), matrix.getLengthJ(),
                -1, bandSize, subActivity(p, 0.5, 1));

        return paths.toArray(new int[0][]);
    }

    /**
     * Builds the alignment from the paths.
     *
     * @return The resulting alignment
     */
    @Override
    public Object buildAlignment(int[][] paths)
    {
        AlignmentMatrix matrix = aligner.getMatrix();
        // One row per entry of paths[0] and one column per path, so every path must be no longer
        // than paths[0].
        boolean[][] isGap = new boolean[paths[0].length][paths.length];
        for (int i = 0; i < paths.length; i ++)
            for (int j = 0; j  < paths[i].length;  j++)
                isGap[j][i] = paths[i][j] >= 0;                // note transposed matrix
        // Cloned so that decoding leaves the caller's paths, and the cached array, unchanged.
        int[] matchPath = (int[])paths[0].clone();
        // Decode negative entries, stored as -(index + 1)
        for (int i = 0; i < matchPath.length; i++)
        {
            // For example, -1 becomes 0 and -5 becomes 4.
            if(matchPath[i] < 0)
                matchPath[i] = -(matchPath[i] + 1);
        }
        return matrix.createAlignment(matchPath, isGap);
    }
}
