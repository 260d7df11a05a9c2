/*
 * Aligns two sequences by dynamic programming within a memory-derived cell budget, using the
 * recursive split of AbstractSplitAligner. computeScore aligns the whole grid at once when it fits
 * and caches the path. Otherwise it finds the best row at the middle column and stores it as the
 * split. computePath returns the cached path when there is one, or aligns the two halves on either
 * side of the stored split and joins their steps in order.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;

import java.util.ArrayList;
import java.util.List;

/**
 * Direct implementation which uses the splitAlign algorithm of AbstractSplitAligner.
 *
 */
public class TableAligner extends AbstractSplitAligner {

    /**
     * Set only when the whole grid fit in one block; null otherwise, which tells computePath to
     * split.
     */
    private int[][] pathMatrix;

    public TableAligner(AlignmentModel model) {
        super(model);
    }

    /**
     * @return Integer.MIN_VALUE if canceled.
     */
    @Override
    protected int computeScore(Activity progressMeasurer) {
        // Example: a 1000 MB limit, 3 states and parallelism 4 give 1000·1048576/3/4/4 = 21845333
        // cells.
        final int maxCells = getMaxBlockCells();

        if (shouldStop()) {
            return Integer.MIN_VALUE;
        }

        if (progressMeasurer != null)
            progressMeasurer.setProgress(0);

        /* obtain sequences and scoring */
        AlignmentScoring scoring = model.getScoring();
        // The long literal keeps the product from overflowing int. A 1000×2000 pair needs
        // 1001·2001 = 2003001 cells, which fits the budget above.
        if (maxCells >= (scoring.getRowCount() + 1l) * (scoring.getColumnCount() + 1)) {
            List<int[]> rowColState = new ArrayList<int[]>();
            splitAlign(rowColState, 0, 0, 0, scoring.getRowCount(), scoring.getColumnCount(), -1, maxCells, progressMeasurer);
            pathMatrix = rowColState.toArray(new int[0][]);
        } else {
            pathMatrix = null;
            splitCol = scoring.getColumnCount() / 2;
            if (model instanceof ProgressMeasurable)
                ((ProgressMeasurable) model).setActivity(progressMeasurer);

            /* score left side of split */
            splitRow = model.findBestRow(0, 0, 0, scoring.getRowCount(), scoring.getColumnCount(), -1, splitCol);

            if (shouldStop())
                return Integer.MIN_VALUE;

            splitValue = model.getBestState();
            if (progressMeasurer != null)
                progressMeasurer.setProgress(1);
        }

        // Both branches leave the best score in the model, whether it came from align or from
        // findBestRow.
        return model.getBestScore();
    }

    @Override
    protected int[][] computePath(Activity progressMeasurer) {
        if (pathMatrix != null)
            return pathMatrix;

        /* obtain sequences and scoring */
        AlignmentScoring scoring = model.getScoring();

        final int maxCells = getMaxBlockCells();

        List<int[]> rowColState = new ArrayList<int[]>();
        // The first half ends at the stored split state and the second starts from it. Its end
        // state of -1 leaves the final state open, as in the one-block case.
        splitAlign(rowColState, 0, 0, 0, splitRow, splitCol, splitValue, maxCells, childActivity(progressMeasurer, 0, .5));
        splitAlign(rowColState, splitRow, splitCol, splitValue, scoring.getRowCount(), scoring.getColumnCount(), -1, maxCells, childActivity(progressMeasurer, .5, 1));

        return rowColState.toArray(new int[0][]);
    }

    @Override
    public Object toAlignment(int[][] path) {

        AlignmentScoring scoring = model.getScoring();

        /* transpose matrix + convert column to matrix */
        boolean[][] gaps = new boolean[path[0].length][path.length];

        for (int i = 0; i < path.length; i++) {
            for (int j = 0; j < path[i].length; j++) {
                gaps[j][i] = path[i][j] >= 0;
            }
        }

        // Working on a clone leaves the caller's path unchanged while the negative markers are
        // rewritten. For example, -1 becomes 0 and -3 becomes 2.
        int[] rowIndicies = path[0].clone();
        for (int i=0; i<rowIndicies.length; i++){
            if(rowIndicies[i]<0){
                // map a negative index n to -(n+1)
                rowIndicies[i] = -(rowIndicies[i]+1);

            }
        }
        return scoring.buildAlignment(rowIndicies, gaps);
    }


}
