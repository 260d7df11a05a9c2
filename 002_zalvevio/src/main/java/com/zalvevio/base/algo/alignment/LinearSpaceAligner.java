package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility class implements a divide and conquer linear space alignment.
 *
 * The method provides alignment information when initialized with either the initBackward or
 * initForward algorithms.
 *
 * In backward mode a forward scan finds the best end point, and a backward scan from there
 * finds the start point of the alignment.
 *
 * In forward mode the row where the optimal path crosses the middle column is found, and the
 * alignment is built by recursively splitting the smaller alignments.
 *
 */
public class LinearSpaceAligner {

    /**
     * The algorithm used for the current alignment
     */
    protected AlignmentAlgorithm scorer = null;

    /**
     * The backward algorithm indicator
     */
    protected boolean backward;

    /**
     * The middle split values
     */
    protected int midI, midJ;
    protected int midState;

    /**
     * Initialize the linear space aligner to use the scorer method of the
     * given alignment with a forward align
     *
     * @param algorithm the layer used for the forward align
     * @return the score
     */
    public int initForward(AlignmentAlgorithm algorithm) {
        AlignmentScorer scorer = algorithm.getScorer();
        // Example: length2 9 puts the split column at 4.
        midJ = scorer.getLength2()/2;

        // Find the row where the optimal path crosses the middle column
        midI = algorithm.findSplitRow(
            0, 0, 0,
            scorer.getLength1(), scorer.getLength2(), -1,
            midJ
        );

        // The best state is read right after the split search and belongs to that search.
        midState = algorithm.getBestState();

        this.scorer = algorithm;
        backward = false;
        return algorithm.getBestScore();
    }

    /**
     * Initialize the linear space aligner to use the scorer method of the
     * given alignment with a backward align
     *
     * @param algorithm the layer used for the backward align
     * @return the score
     * @throws PersistenceException if we can't access disk data
     */
    public int initBackward(LocalAlignmentAlgorithm algorithm) throws PersistenceException {
        AlignmentScorer scorer = algorithm.getScorer();
        // This forward scan over the whole matrix finds the highest-scoring cell. That cell
        // becomes the alignment's end point.
        int score = algorithm.scanForward(
            0, 0,
            scorer.getLength1(), scorer.getLength2()
        );

        midI = algorithm.getMaxRow();
        midJ = algorithm.getMaxColumn();
        midState = algorithm.getBestState();

        this.scorer = algorithm;
        backward = true;
        return score;
    }

    /**
     * Builds and return the result after either a backward or forward has been
     * performed.
     *
     * @return the aligned output
     */
    public Object buildResult() {
        // Make the pairwise part of the align
        if(backward) return traceBackward();

        AlignmentScorer scorer = this.scorer.getScorer();

        // Sub-matrices up to this area are aligned directly. For example, length1 200 gives 100 +
        // 1000 = 1100 cells. buildResult needs an earlier initForward or initBackward, or scorer
        // is null.
        int maxDirectCompute = 100 + (5 * scorer.getLength1());
        List<int[]> po = new ArrayList<int[]>();
        // The half ending at the split is added before the half starting there, so po stays in
        // path order.
        divideAndConquer(
                this.scorer, po,
                0, 0, 0,
                midI, midJ, midState,
                maxDirectCompute
        );
        divideAndConquer(
                this.scorer, po,
                midI, midJ, midState,
                scorer.getLength1(), scorer.getLength2(),
                -1, maxDirectCompute
        );
        // Row 0 marks columns with a residue from the first input and row 1 from the second. A -1
        // entry means a gap.
        boolean[][] po2 = new boolean[2][po.size()];
        for(int k = 0; k<po.size(); k++) {
            int[] p = po.get(k);
            po2[0][k] = p[0]>=0;
            po2[1][k] = p[1]>=0;
        }
        // An empty path starts at {0,0}. A first entry may hold -1 when the path opens with a gap.
        int[] firstPos = po.size()>0? po.get(0) : new int[]{0,0};
        return scorer.buildOutput(firstPos, po2);
    }

    /**
     * This method builds the pairwise alignment assuming that the total
     * backward scoring has been done.
     *
     * @return the resulting alignment
     */
    private Object traceBackward() {
        LocalAlignmentAlgorithm scorer = (LocalAlignmentAlgorithm) this.scorer;
        AlignmentScorer originalScorer = scorer.getScorer();
        // Scanning back from the best end cell toward the origin finds where the local alignment
        // starts.
        scorer.scanBackward(0, 0, midI, midJ);
        int maxI = scorer.getMaxRow();
        int maxJ = scorer.getMaxColumn();
        int maxStatePos = scorer.getBestState();

        // No constant is added here, so the direct-align threshold is 5 x length1 cells.
        int maxDirectCompute = 5 * originalScorer.getLength1();
        List<int[]> po = new ArrayList<int[]>();
        divideAndConquer(
                this.scorer, po,
                maxI, maxJ, maxStatePos,
                midI, midJ, midState,
                maxDirectCompute
        );
        boolean[][] po2 = new boolean[2][po.size()];
        for(int k = 0; k<po.size(); k++) {
            int[] p = po.get(k);
            po2[0][k] = p[0]>=0;
            po2[1][k] = p[1]>=0;
        }
        int[] firstPos =po.size()>0? po.get(0) : new int[]{0,0};
        return originalScorer.buildOutput(firstPos, po2);
    }

    /**
     * Make an align with the input or forward algorithm
     *
     * @param scorer the scorer defining the input scoring table and algorithm
     * @return the aligned object
     */
    public Object align(AlignmentAlgorithm scorer) {
        // The score from initForward is discarded; only the path is used.
        initForward(scorer); // scores are lost
        return buildResult();
    }

    /**
     * Make an align with the specified backward algorithm
     *
     * @param scorer the scorer
     * @return the aligned object
     * @throws PersistenceException if we can't access disk data
     */
    public Object align(LocalAlignmentAlgorithm scorer) throws PersistenceException {
        initBackward(scorer); // scores are lost
        return buildResult();
    }

    /**
     * This recursive function finds the align path for the alignment specified algorithm myScorer. The
     * recursion decreases the sub matrices and eventually uses direct alignment to align.
     *
     * @param myScorer   The algorithm that do the align for a sub matrix;
     *                   especially containing the data of the match and the
     *                   scoring table
     * @param po         the align path of the sub align
     * @param startI     lower vertical space boundary
     * @param startJ     lower horizontal space boundary
     * @param startState start state
     * @param stopI      upper vertical space boundary
     * @param stopJ      upper horizontal space boundary
     * @param stopState  stop state
     * @param maxDirectCompute largest sub matrix area that is aligned directly
     */
    protected void divideAndConquer(
            AlignmentAlgorithm myScorer, List<int[]> po,
            int startI, int startJ, int startState,
            int stopI, int stopJ, int stopState,
            int maxDirectCompute
            )
    {
        // If the area of the sub matrix is too small do a direct align
        if((stopI - startI + 1) * (stopJ - startJ + 1) <= maxDirectCompute) {
            myScorer.computeAlignment(
                startI, startJ, startState,
                stopI, stopJ, stopState
            );

            // Add the align to the position object
            int[] path1 = myScorer.getPath1();
            int[] path2 = myScorer.getPath2();
            // A coordinate that changes between path steps means a residue was used. path[k]-1
            // turns that count into a zero-based index, and an unchanged coordinate gives -1, a
            // gap.
            for(int k = 1; k < path1.length; k++) {
                int c1 = -1, c2 = -1;
                if(path1[k] != path1[k-1]) c1 = path1[k]-1;
                if(path2[k] != path2[k-1]) c2 = path2[k]-1;
                po.add(new int[]{c1, c2});
            }
        } else { // Divide into two sub matrices
            // Find the column center
            int colI = (startJ + stopJ) / 2;

            int rowI = myScorer.findSplitRow(
                    startI, startJ, startState,
                    stopI, stopJ, stopState,
                    colI
            );

            // Read right after findSplitRow, before the recursion runs the scorer again and
            // replaces its best state.
            int centerState  = myScorer.getBestState();

            // Start the recursion
            divideAndConquer(
                    myScorer, po,
                    startI, startJ, startState,
                    rowI, colI, centerState,
                    maxDirectCompute
            );
            divideAndConquer(
                    myScorer, po,
                    rowI, colI, centerState,
                    stopI, stopJ, stopState,
                    maxDirectCompute
            );
        }
    }

}
