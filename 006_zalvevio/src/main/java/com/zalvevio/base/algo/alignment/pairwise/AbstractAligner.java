/*
 * Shared driver for pairwise aligners that fill only part of the dynamic-programming matrix at a
 * time. A subclass's getScore stores an optimal cell in optimalX, optimalY and optimalState.
 * getAlignmentIndices then rebuilds the path with align, which splits a region at its middle row
 * until a piece fits the cell budget from getMaxCells and passes that piece to the
 * LowLevelAligner. Setting either sequence calls invalidate, so the next getAlignmentIndices
 * reruns the score first.
 */
package com.zalvevio.base.algo.alignment.pairwise;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;

import java.util.List;

public abstract class AbstractAligner extends AbstractProgressMeasurable implements Aligner {

    public final static int DEFAULT_THREADS = Math.min(12, Platform.getMaxProcessorCount());

    /**
     * Budget in megabytes for getMaxCells; the constructor sets 60% of the maximum heap, so a 4096
     * MB heap gives 2457.
     */
    protected int memoryMb;
    protected int threads;
    protected LowLevelAligner aligner;

    /**
     * Optimal cell from the last score run; an optimalX of -1 marks it stale (see invalidate and
     * isValid).
     */
    protected int optimalX;
    protected int optimalY;
    protected int optimalState;

    /**
     * Creates a new instance of Aligner
     */
    public AbstractAligner(LowLevelAligner aligner) {
        this.aligner = aligner;
        memoryMb = (int) ((Runtime.getRuntime().maxMemory() / 1024 / 1024) * 0.6);
        threads = DEFAULT_THREADS;
        invalidate();
    }

    public void setMemoryMb(int memoryMb) {
        this.memoryMb = memoryMb;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    protected int getMaxCells() {
        // Long arithmetic avoids overflow before the clamp. Example: 1000 MB, 3 states and 4
        // threads give 1048576000 / 3 / 4 / 4 = 21845333 cells; zero threads would throw
        // ArithmeticException.
        long maxCells = ((memoryMb * 1024L * 1024L) / aligner.getNumberOfStates()) / 4L / threads;
        if (maxCells > Integer.MAX_VALUE) {
            maxCells = Integer.MAX_VALUE;
        }
        return (int) maxCells;
    }

    /**
     * Only the width end - start is passed to the child activity; a null parent yields null so
     * callers can pass the result straight on.
     */
    protected Activity getChildMeasurer(Activity progressMeasurer, double start, double end) {
        if (progressMeasurer == null) {
            return null;
        }
        return progressMeasurer.getChildActivity(end - start);
    }

    public LowLevelAligner getLowLevelAligner() {
        return aligner;
    }

    public void setSequenceOne(Object sequence) {
        aligner.setSequenceOne(sequence);
        invalidate();
    }

    public void setSequenceTwo(Object sequence) {
        aligner.setSequenceTwo(sequence);
        invalidate();
    }

    protected abstract int[][] getAlignmentIndicesFromLastScore(Activity progressMeasurer);

    /**
     * When no valid score exists, the score run takes the first half of progress and the traceback
     * the rest; otherwise timeScore stays 0 and the traceback gets the whole range.
     */
    public int[][] getAlignmentIndices() {
        if (shouldStop()) {
            return null;
        }
        setProgress(0);
        double timeScore = 0;
        if (!isValid()) {
            timeScore = 0.5;
            getScore(getChildMeasurer(progressMeasurer, 0, timeScore));
            if (shouldStop()) {
                return null;
            }
        }
        int[][] indices = getAlignmentIndicesFromLastScore(getChildMeasurer(progressMeasurer, timeScore, 1));
        return indices;
    }

    public Object getAlignment() {
        int[][] indices = getAlignmentIndices();
        if (shouldStop()) {
            return null;
        }
        return getAlignmentFromIndices(indices);
    }

    /**
     * Appends one {x, y} pair per alignment column for the path between the two cells, in path
     * order, since the first half is always solved before the second.
     */
    protected void align(List<int[]> results, int startX, int startY, int startState, int endX, int endY, int endState, int maxSize, Activity progressMeasurer) {
        if (shouldStop()) {
            return;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(0);
        }
        if (((long) endX - startX + 1L) * (endY - startY + 1) <= maxSize) {
            if (aligner instanceof ProgressMeasurable) {
                ((ProgressMeasurable) aligner).setActivity(progressMeasurer);
            }
            aligner.calculateAlignment(startX, startY, startState, endX, endY, endState);
            if (shouldStop()) {
                return;
            }
            int[] pos1 = aligner.getXCoordinates();
            int[] pos2 = aligner.getYCoordinates();

            // Each step between path points becomes a column: an advanced coordinate gives its
            // 0-based residue index, an unchanged one gives -1 for a gap. Example: x {0,1,1} and y
            // {0,1,2} yield {0,0} then {-1,1}.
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
            if (shouldStop()) {
                return;
            }
            if (progressMeasurer != null) {
                progressMeasurer.setProgress(1);
            }
            return;
        }

        //get center Y
        int midY = (startY + endY) / 2;
        if (aligner instanceof ProgressMeasurable) {
        ((ProgressMeasurable) aligner).setActivity(getChildMeasurer(progressMeasurer, 0, 0.5));
        }
        // The optimal path crosses row midY at midX in state midState; that cell joins the two
        // halves, so each recursion shrinks the region until it fits maxSize.
        int midX = aligner.calculateOptimalX(startX, startY, startState, endX, endY, endState, midY);
        if (shouldStop()) {
            return;
        }
        int midState = aligner.getOptimalState();
        if (shouldStop()) {
            return;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(0.5);
        }

        align(results, startX, startY, startState, midX, midY, midState, maxSize, getChildMeasurer(progressMeasurer, 0.5, 0.75));
        align(results, midX, midY, midState, endX, endY, endState, maxSize, getChildMeasurer(progressMeasurer, 0.75, 1));
        if (shouldStop()) {
            return;
        }
        if (progressMeasurer != null) {
            progressMeasurer.setProgress(1);
        }
    }

    public int getScore() {
        return getScore(progressMeasurer);
    }

    protected abstract int getScore(Activity progressMeasurer);
    
    protected void invalidate() {
        optimalX = -1;
    }

    protected boolean isValid() {
        return optimalX != -1;
    }

}
