/*
 * Aligns two sequences in linear space with a matrix filler. computeScore fills forward over the
 * whole matrix for the score and keeps the filler's end point and band; buildPaths then fills
 * backward from that end point to find where the paths start and traces the paths between the two
 * points. buildPaths relies on endI, endJ and band from computeScore, so computeScore must run
 * first. buildAlignment turns the paths into a gap grid and passes it with the first path to the
 * matrix.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;

import java.util.ArrayList;
import java.util.List;

public class LinearSpaceAligner extends AlignmentAlgorithm
{
    protected MatrixFiller matrix;

    public LinearSpaceAligner(MatrixFiller matrix)
    {
        super(matrix);
        this.matrix = matrix;
    }

    @Override
    protected int computeScore(Activity p)
    {
        if (shouldStop())
            return (Integer.MIN_VALUE);
        if (p != null)
            p.setProgress(0);
        AlignmentMatrix m = matrix.getMatrix();
        if (matrix instanceof ProgressMeasurable)
            ((ProgressMeasurable)matrix).setActivity(p);
        int score = matrix.fillForward(0, 0, m.getLengthI(), m.getLengthJ());
        if (shouldStop())
            return (Integer.MIN_VALUE);
        // The end point and band are read from the filler right after the forward fill, since the
        // backward fill in buildPaths overwrites them.
        endI = matrix.getEndI();
        endJ = matrix.getEndJ();
        band = matrix.getBand();
        if (p != null)
            p.setProgress(1);
        return score;
    }

    @Override
    protected int[][] buildPaths(Activity p)
    {
        if (shouldStop())
            return null;
        if (p != null)
            p.setProgress(0);
        AlignmentMatrix m = matrix.getMatrix();
        if (matrix instanceof ProgressMeasurable)
            ((ProgressMeasurable)matrix).setActivity(subActivity(p, 0, 0.5));
        matrix.fillBackward(0, 0, endI, endJ);
        if (shouldStop())
            return null;
        // the backward fill yields the point where the paths start
        int startI = matrix.getEndI();
        int startJ = matrix.getEndJ();
        int startBand = matrix.getBand();
        // Band size for tracing is five times the first length but at least 10000; a length of
        // 1000 gives 10000 and 3000 gives 15000.
        int dim = Math.max(m.getLengthI() * 5, 10000);
        List<int[]> paths = new ArrayList<int[]>();
        fillPaths(paths, startI, startJ, startBand, endI, endJ, band, dim, subActivity(p, 0.5, 1));
        if (shouldStop())
            return null;
        if (p != null)
            p.setProgress(0);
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
        AlignmentMatrix matrix = this.matrix.getMatrix();
        // isGap is transposed, isGap[j][i] true where paths[i][j] is non-negative, and assumes
        // every path is as long as the first.
        boolean[][] isGap = new boolean[paths[0].length][paths.length];
        for (int i = 0; i < paths.length; i ++)
            for (int j = 0; j  < paths[i].length;  j++)
                isGap[j][i] = paths[i][j] >= 0;                // note transposed matrix
        Object alignment = matrix.createAlignment(paths[0], isGap);
        return alignment;
    }
}
