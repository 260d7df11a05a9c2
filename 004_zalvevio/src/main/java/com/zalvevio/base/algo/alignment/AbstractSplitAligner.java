package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.tools.Platform;

import java.util.List;

/**
 * Implements the shared alignment methods, but leaves the specific alignment algorithm in subclasses.
 *
 */
public abstract class AbstractSplitAligner extends AbstractProgressMeasurable implements PairwiseAligner {
    /**
     * Capped at 12 threads, and at the processor count when that is lower.
     */
    public static final int maxThreads = Math.min(12, Platform.getMaxProcessorCount());

    protected int memoryLimit;
    protected int parallelism;

    protected AlignmentModel model;
    //Split point
    protected int splitRow, splitCol, splitValue;

    public AbstractSplitAligner(AlignmentModel model) {
        this.model = model;
        // Limit in megabytes, set to 60% of the maximum heap. For example, a 4096 MB heap gives
        // 2457.
        memoryLimit = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024 * 0.60);
        parallelism = maxThreads;
        resetSplit();
    }

    @Override
    public void setMemoryLimit(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    /**
     * Number of threads the memory limit is divided between.
     */
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * Maximum number of cells that can be allowed when splitting.
     *
     * @return Max number of cells.
     */
    protected int getMaxBlockCells() {
        // The long cast keeps the byte count from overflowing int for limits of 2048 MB or more.
        // Worked example: 2457 MB, 3 states and 12 threads give 2,576,351,232 / 3 / 4 / 12 =
        // 17,891,328 cells. A parallelism of 0 divides by zero.
        long res = ((long)memoryLimit) * 1024 * 1024;
        res /= model.getStateCount();
        res /= 4;
        res /= parallelism;

        if (res > Integer.MAX_VALUE)
            res = Integer.MAX_VALUE;

        return (int) res;
    }

    /**
     * A null parent gives a null child, so callers check progressMeasurer for null before use. The
     * child's weight is the progress span it covers.
     */
    protected Activity childActivity(Activity parent, double startProgress, double endProgress) {
        if (parent == null)
            return null;
        return parent.getChildActivity(endProgress - startProgress);
    }

    /**
     * Returns the scoring model.
     *
     * @return The current model.
     */
    public AlignmentModel getModel() {
        return model;
    }

    /**
     * Set the input sequence.
     */
    @Override
    public void addInput(Object in) {
        model.prepare(in);
        // Any split found for the previous input no longer applies.
        resetSplit();
    }

    /**
     * Set the second sequence.
     */
    @Override
    public void removeInput(Object input) {
        model.setSecondSequence(input);
        resetSplit();
    }

    /**
     * Compute the matrix used to find the alignment path.
     *
     * @return null if canceled.
     */
    @Override
    public int[][] computePathMatrix() {
        if (shouldStop())
            return null;

        setProgress(0);

        double transOffset = 0;

        // Without a cached split, the score pass runs first and takes the first half of the
        // progress range.
        if (!hasSplit()) {
            transOffset = .5;
            computeScore(childActivity(progressMeasurer, 0, transOffset));
            if (shouldStop())
                return null;
        }

        int[][] ret = computePath(childActivity(progressMeasurer, transOffset, 1));

        return ret;
    }

    /**
     * Implemented by specific algorithm's implementations to find the alignment.
     */
    protected abstract int[][] computePath(Activity progressMeasurer);

    /**
     * Compute and return the alignment object ecoded by the specific alignment module.
     *
     * @return null if canceled.
     */
    @Override
    public Object computeAlignment() {
        int[][] mat = computePathMatrix();
        if (shouldStop())
            return null;

        return toAlignment(mat);
    }

    /**
     * Compute the best path using split algorithm.
     *
     * @param startState  this.state of the startCell.
     * @param endState    this.state of endCell, or -1.
     * @param maxBlocSize The maximum number of cells aligned without splitting.
     */
    protected void splitAlign(List<int[]> rowColState, int startRow, int startCol, int startState,
                              int endRow, int endCol, int endState, int maxBlocSize, Activity progressMeasurer) {

        if (shouldStop())
            return;

        if (progressMeasurer != null)
            progressMeasurer.setProgress(0);

        //If below
        if (((long) endRow - startRow + 1) * (endCol - startCol + 1) <= maxBlocSize) {
            if (model instanceof ProgressMeasurable)
                ((ProgressMeasurable) model).setActivity(progressMeasurer);

            int[] cols, rows;
            model.align(startRow, startCol, startState, endRow, endCol, endState);

            if (shouldStop())
                return;

            rows = model.getPathI();
            cols = model.getPathJ();

            // Example: rows [0,1,1] and cols [0,1,2] give the steps {0,0} and {-1,1}.
            for (int i = 1; i < rows.length; i++) {
                int rowId = -1;
                int colId = -1;
                if (rows[i] != rows[i - 1])
                    rowId = rows[i] - 1;
                if (cols[i] != cols[i - 1])
                    colId = cols[i] - 1;
                rowColState.add(new int[]{rowId, colId});
            }

            if (shouldStop())
                return;

            if (progressMeasurer != null)
                progressMeasurer.setProgress(1);

            return;
        }

        if (model instanceof ProgressMeasurable)
            ((ProgressMeasurable) model).setActivity(childActivity(progressMeasurer, 0, .5));

        // Splits at the middle column and recurses on the two halves, left before right. The order
        // matters because steps are appended in sequence. Finding the split takes half the
        // progress range, and each half-alignment takes a quarter.
        int newCol = (startCol + endCol) / 2;

        int newRow = model.findBestRow(startRow, startCol, startState, endRow, endCol, endState, newCol);

        if (shouldStop())
            return;

        int newState = model.getBestState();

        if (shouldStop())
            return;

        if (progressMeasurer != null)
            progressMeasurer.setProgress(.5);

        splitAlign(rowColState, startRow, startCol, startState, newRow, newCol, newState, maxBlocSize, childActivity(progressMeasurer, .5, .75));
        splitAlign(rowColState, newRow, newCol, newState, endRow, endCol, endState, maxBlocSize, childActivity(progressMeasurer, .75, 1));

        if (shouldStop())
            return;

        if (progressMeasurer != null)
            progressMeasurer.setProgress(1);
    }

    /**
     * Compute the final alignment score only.
     *
     * @return Integer.MIN_VALUE if canceled.
     */
    @Override
    public int getScore() {
        return computeScore(progressMeasurer);
    }

    protected abstract int computeScore(Activity progressMeasurer);


    protected void resetSplit() {
        // -1 marks that no split point is cached.
        splitRow = -1;
    }

    protected boolean hasSplit() {
        return splitRow != -1;
    }
}
