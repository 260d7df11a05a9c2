/*
 * Aligns two sequences through a model that offers forward and backward passes, using the
 * recursive split search of AbstractSplitAligner. computeScore runs a forward pass over the whole
 * grid and stores the split cell the model reports. computePath needs that stored split, which
 * computePathMatrix ensures by scoring first. It then runs a backward pass toward the split and
 * split-aligns from the model's new split cell to the stored one. toAlignment turns the resulting
 * step list into gap flags for the scoring object.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;

import java.util.ArrayList;
import java.util.List;

public class DirectAligner extends AbstractSplitAligner {

    /**
     * Same object as the inherited model, kept with its narrower type so the forward and backward
     * calls are available.
     */
    protected DirectAlignmentModel model2;

    public DirectAligner(DirectAlignmentModel model) {
        super(model);
        model2 = model;
    }

    /**
     * @return Integer.MIN_VALUE if canceled.
     */
    @Override
    protected int computeScore(Activity progressMeasurer) {
        if (shouldStop()) {
            return Integer.MIN_VALUE;
        }
        if (progressMeasurer != null)
            progressMeasurer.setProgress(0);

        /* obtain sequences and scoring */
        AlignmentScoring scoring = model2.getScoring();
        int score = -1;

        if (model2 instanceof ProgressMeasurable)
            ((ProgressMeasurable) model2).setActivity(progressMeasurer);

        score = model2.computeForward(0, 0, scoring.getRowCount(), scoring.getColumnCount());
        if (shouldStop()) {
            return Integer.MIN_VALUE;
        }

        // Once splitRow is no longer -1, hasSplit is true, so computePathMatrix skips rescoring
        // and computePath aligns toward this cell.
        splitRow = model2.getSplitRow();
        splitCol = model2.getSplitCol();
        splitValue = model2.getSplitValue();
        if (progressMeasurer != null)
            progressMeasurer.setProgress(1);
        return score;
    }

    @Override
    protected int[][] computePath(Activity progressMeasurer) {
        if (shouldStop()) {
            return null;
        }
        if (progressMeasurer != null)
            progressMeasurer.setProgress(0);

        AlignmentScoring scoring = model2.getScoring();

        if (model2 instanceof ProgressMeasurable)
            ((ProgressMeasurable) model2).setActivity(childActivity(progressMeasurer, 0, .5));

        // The backward pass ends at the stored split, and the model then reports another split
        // cell that becomes the start point of splitAlign.
        model2.computeBackward(0, 0, splitRow, splitCol);

        if (shouldStop())
            return null;

        int newRow = model2.getSplitRow();
        int newCol = model2.getSplitCol();
        int newState = model2.getSplitValue();


        // The block size scales with the row count but has a floor; for example, 1000 rows give
        // 5000, which is raised to 10000.
        int treeMaxElements = scoring.getRowCount() * 5;
        if (treeMaxElements < 10000)
            treeMaxElements = 10000;

        List<int[]> rowColState = new ArrayList<int[]>();
        splitAlign(rowColState, newRow, newCol, newState, splitRow, splitCol, splitValue, treeMaxElements, childActivity(progressMeasurer, .5, 1));


        if (shouldStop())
            return null;

        if (progressMeasurer != null)
            progressMeasurer.setProgress(0);

        return rowColState.toArray(new int[0][]);
    }


    @Override
    public Object toAlignment(int[][] path) {

        AlignmentScoring scoring = model2.getScoring();

        /* transpose matrix + convert column to matrix */
        boolean[][] gaps = new boolean[path[0].length][path.length];

        // Each step is a pair {row, col}, so gaps holds two rows with one flag per step. A flag is
        // true when that sequence consumes a residue at the step.
        for (int i = 0; i < path.length; i++) {
            for (int j = 0; j < path[i].length; j++) {
                gaps[j][i] = path[i][j] >= 0;
            }
        }

        // The first step's pair is passed unchanged, negative entries included.
        return scoring.buildAlignment(path[0], gaps);
    }
}
