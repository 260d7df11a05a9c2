/*
 * Aligns two sequences under affine gap scores by dynamic programming on a grid whose i axis
 * follows the row (first) sequence and whose j axis follows the column (second) sequence. Each
 * cell keeps three scores: state 1 for steps that advance only i, state 2 for steps that advance
 * only j, and state 0 for the diagonal step, which the forward pass also uses as the best of all
 * three. findBestRow runs a forward pass to a split column and a backward pass down to it in
 * rolling buffers, then returns the row whose summed scores are highest. align fills a whole block
 * backward, traces the best path through it and stores that path for getPathI and getPathJ. Fix
 * points given to setConstraints become per-column row bounds that clip the column fills and the
 * traceback.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.datatypes.bioinformatics.alignment.FixPointPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AffineGapAligner is an algorithm that performs pairwise alignment; for each
 * gap a penalty is charged based on an opening and an extension score. This
 * algorithm performs alignment using this method and hence maximizes the true
 * similarity between the two sequences
 */
public class AffineGapAligner implements Aligner2, GapCosts {

    /**
     * Best score from the last align or findBestRow call; both methods start it at the smallest
     * int, so the first candidate always replaces it.
     */
    protected int maxScore;
    /**
     * State (0, 1 or 2) of the winning cell found by findBestRow; align leaves it unchanged.
     */
    protected int bestState;
    /**
     * Row coordinates of the path built by align, kept parallel to colIndices: entry k pairs with
     * colIndices[k], and the path runs from the block's first cell to its last.
     */
    protected int rowIndices[];
    protected int colIndices[];
    protected AlignmentGrid scorer;
    protected int gapOpenCost;
    protected int gapExtendCost;
    /**
     * Rolling score rows indexed [i][state], with i running from 0 to the row length. fillForward
     * and fillBackward alternate between currentScores and previousScores one column at a time,
     * and findBestRow parks its forward result in spareScores so the backward pass can reuse the
     * other two.
     */
    protected int currentScores[][];
    protected int previousScores[][];
    protected int spareScores[][];
    /**
     * Per-column row limits taken from fix points, indexed by j from 0 to the column length. When
     * they are null no constraint applies; otherwise the row fills clip i to
     * lowerBounds[j]..upperBounds[j].
     */
    protected int lowerBounds[] = null;
    protected int upperBounds[] = null;
    protected static final int NEG_INF = 0xe0000000;

	/**
	 * Constructs a new affine gap aligner aligning two sequences by maximizing
	 * similarity scores
	 *
	 * @param s
	 *            the scoring table
	 * @param gapOpenCost
	 *            the score for opening a gap
	 * @param gapExtendCost
	 *            the score for extending a gap
	 */
	public AffineGapAligner(AlignmentGrid s, int gapOpenCost, int gapExtendCost) {
        scorer = s;
        this.gapOpenCost = gapOpenCost;
        this.gapExtendCost = gapExtendCost;
    }

	@Override
	public AlignmentGrid getScoring() {
		return scorer;
	}

	@Override
	public void prepare(Object sequence1) {
        // Allocates the three buffers sized from the row sequence just set. findBestRow relies on
        // them, so prepare must run first, and again whenever the first sequence changes length.
        scorer.setRowSequence(sequence1);
        int rowLength = scorer.getRowLength();
        currentScores = new int[rowLength + 1][3];
        previousScores = new int[rowLength + 1][3];
        spareScores = new int[rowLength + 1][3];
    }

	@Override
	public void setSecondSequence(Object sequence2) {
        scorer.setColumnSequence(sequence2);
    }

	/**
	 * Sets the fixed points to follow in the generated alignment
	 *
	 * @param fixPointList
	 *            a list of fix point pairs, or null to remove the constraints
	 */
	public void setConstraints(List<FixPointPair> fixPointList) {
        if (fixPointList == null) {
            lowerBounds = null;
            upperBounds = null;
            return;
        }
        // The bounds are sized from the current column sequence, so setSecondSequence has to come
        // before this call.
        int columnLength = scorer.getColumnLength();
        lowerBounds = new int[columnLength + 1];
        upperBounds = new int[columnLength + 1];
        // An all-zero leading pair and a closing pair built from both sequence lengths frame the
        // list, so the columns before the first fix point and after the last one also get bounds.
        FixPointPair prev = new FixPointPair(0, 0, 0, 0);
        for (FixPointPair curr2 : fixPointList) {
            fillBounds(prev, curr2);
            prev = curr2;
        }
        fillBounds(prev, new FixPointPair(scorer.getRowLength(),
                scorer.getRowLength(),
                scorer.getColumnLength(),
                scorer.getColumnLength()));
    }

	/**
	 * For columns new1.secondStart through new2.secondEnd, sets the upper row limit to
	 * new2.firstEnd; for those past new1.secondEnd it also sets the lower limit to
	 * new1.firstStart, and later calls overwrite earlier ones. Example: new1 spans columns 2..3
	 * from row 5 and new2 ends at column 7 and row 10, so columns 2..7 get an upper limit of 10
	 * and columns 4..7 a lower limit of 5.
	 */
	private void fillBounds(FixPointPair new1, FixPointPair new2) {
		for (int i = new1.secondStart; i <= new2.secondEnd; i++) {
			if (i > new1.secondEnd) {
            lowerBounds[i] = new1.firstStart;
			}
			upperBounds[i] = new2.firstEnd;
		}
    }

	@Override
    public void align(int iFirst, int jFirst, int sFirst, int iLast, int jLast, int sLast) {
        // Keeps every column of the block, so memory grows with its area. maxes[j][i][s] is
        // indexed relative to (iFirst, jFirst) and holds the best score from that cell to (iLast,
        // jLast) when the cell was entered in state s.
        int maxes[][][] = new int[jLast - jFirst + 1][iLast - iFirst + 1][3];
        // The end cell keeps the array's zero default in all three states, so sLast is not applied
        // here; the last column is filled first, and each earlier column is derived from the one
        // after it.
        initBackwardRow(iFirst, iLast, jLast, maxes[jLast - jFirst], iFirst);
        for (int j = jLast - 1; j >= jFirst; j--) {
            fillBackwardRow(iFirst, iLast, j, maxes[j + 1 - jFirst], maxes[j - jFirst], iFirst);
        }

        // With sFirst of -1 the start state is free: the highest of the three start scores wins,
        // and ties go to the lowest state. Otherwise the score is read for the given state.
        maxScore = 0x80000000;
        int sFirstUse = sFirst;
        if (sFirst != -1) {
            maxScore = maxes[0][0][sFirst];
        } else {
            for (int state = 0; state < 3; state++)
            {
                int sco = maxes[0][0][state];
                if (sco <= maxScore) {
                 continue;
                }
                maxScore = sco;
                sFirstUse = state;
            }

        }
        List iList = new ArrayList();
        List jList = new ArrayList();
        int i = 0;
        int j = 0;
        iList.add(Integer.valueOf(i + iFirst));
        jList.add(Integer.valueOf(j + jFirst));
        // Walks forward from the start cell and re-derives each step by testing which move
        // reproduces the stored score, in the order diagonal, step in i, step in j. continue still
        // runs the loop's update, so each visited cell, the end cell included, is appended.
        for (; i != iLast - iFirst || j != jLast - jFirst; iList.add(Integer.valueOf(i + iFirst)), jList.add(Integer.valueOf(j + jFirst))) {
            int sco = maxes[j][i][sFirstUse];
            // A diagonal move scores the pair (i, j) and lands in state 0; it is taken only if it
            // stays inside the fix-point bounds.
            if (i < iLast - iFirst && j < jLast - jFirst) {
                int newSco = maxes[j + 1][i + 1][0] + scorer.getScore(i + iFirst, j + jFirst);
                if (sco == newSco) {
                    if (lowerBounds == null || lowerBounds[j + 1 + jFirst] <= i + iFirst && i + 1 + iFirst <= upperBounds[j + jFirst]) {
                        i++;
                        j++;
                        sFirstUse = 0;
                        continue;
                    }
                }
            }
            // A step in i costs the opening score from state 0 and the extension score from state
            // 1; it is never tested from state 2.
            if (i < iLast - iFirst) {
                int newSco = maxes[j][i + 1][1];
                if ((lowerBounds == null || i + 1 + iFirst <= upperBounds[j + jFirst]) && (sFirstUse == 0 && sco == newSco + gapOpenCost || sFirstUse == 1 && sco == newSco + gapExtendCost)) {
                    i++;
                    sFirstUse = 1;
                    continue;
                }
            }
            // When neither other move reproduces the score, the path steps in j and enters state
            // 2.
            j++;
            sFirstUse = 2;
    }

        // Copies the boxed indices into the int arrays returned by getPathI and getPathJ; the two
        // arrays always have the same length.
        rowIndices = new int[iList.size()];
        int n = 0;
        for (Iterator iterator = iList.iterator(); iterator.hasNext();) {
            int iVal = ((Integer)iterator.next()).intValue();
            rowIndices[n] = iVal;
            n++;
        }

        colIndices = new int[jList.size()];
        n = 0;
        for (Iterator iterator1 = jList.iterator(); iterator1.hasNext();) {
            int jVal = ((Integer)iterator1.next()).intValue();
            colIndices[n] = jVal;
            n++;
        }

    }

	@Override
	public int[] getPathI() {
        return rowIndices;
    }

	@Override
	public int[] getPathJ() {
        return colIndices;
    }

	@Override
	public int findBestRow(int iFirst, int jFirst, int sFirst, int iLast, int jLast, int sLast, int jSplit) {
        // Runs the forward pass from (iFirst, jFirst) in state sFirst up to column jSplit and
        // returns whichever rolling buffer holds that column.
        int found[][] = fillForward(iFirst, jFirst, sFirst, iLast, jSplit);
        // Swaps the forward result into spareScores and gives its old slot the previous spare. The
        // backward pass writes only currentScores and previousScores, so the forward result
        // survives it.
        if (found == currentScores) {
            currentScores = spareScores;
        } else {
            previousScores = spareScores;
        }
        spareScores = found;
        // Runs the backward pass from (iLast, jLast) in state sLast down to column jSplit.
        int backward[][] = fillBackward(iFirst, jSplit, iLast, jLast, sLast);
        maxScore = 0x80000000;
        int iSplit = -1;
        // Only rows that the fix points allow in the split column are candidates.
        if (lowerBounds != null) {
            if (iFirst < lowerBounds[jSplit]) {
                iFirst = lowerBounds[jSplit];
            }
            if (iLast > upperBounds[jSplit]) {
                iLast = upperBounds[jSplit];
            }
        }
        // Adding a cell's forward and backward scores in the same state gives the best whole path
        // through that cell in that state. The first highest sum, by lowest i and then lowest
        // state, sets iSplit and bestState; -1 is returned if the row range is empty.
        for (int i = iFirst; i <= iLast; i++) {
            for (int state = 0; state < found[i].length; state++) {
                int sco = found[i][state] + backward[i][state];
                if (sco > maxScore) {
                    maxScore = sco;
                    iSplit = i;
                    bestState = state;
                }
            }
        }

        return iSplit;
    }

	protected int[][] fillForward(int iFirst, int jFirst, int sFirst, int iLast, int jStop) {
        // In column jFirst the start cell gets its initial state, and the cells below it can be
        // reached only by steps in i.
        initRow(sFirst, currentScores[iFirst]);
        fillGapRow(iFirst, iLast, jFirst, currentScores);
        // Handles two columns per pass so the buffers alternate without swapping references.
        // Example: with jFirst 0 and jStop 1, column 1 is written into previousScores and that
        // buffer is returned; with jStop 2, column 2 goes back into currentScores; with jStop
        // equal to jFirst, currentScores is returned without entering the loop.
        for (int j = jFirst + 1; j <= jStop; j++)
        {
            fillForwardRow(iFirst, iLast, j, currentScores, previousScores);
            if (++j > jStop) {
              return previousScores;
            }
            fillForwardRow(iFirst, iLast, j, previousScores, currentScores);
        }

        return currentScores;
    }

	protected int[][] fillBackward(int iFirst, int jFirst, int iLast, int jLast, int sLast) {
        // Mirrors fillForward: the end cell gets its initial state, the rest of column jLast is
        // reached only by steps in i, and the same two-column stepping returns the buffer that
        // holds column jFirst.
        initRow(sLast, currentScores[iLast]);
        initBackwardRow(iFirst, iLast, jLast, currentScores, 0);
        for (int j = jLast - 1; j >= jFirst; j--) {
            fillBackwardRow(iFirst, iLast, j, currentScores, previousScores, 0);
            if (--j < jFirst)
                return previousScores;
            fillBackwardRow(iFirst, iLast, j, previousScores, currentScores, 0);
        }

        return currentScores;
    }

	/**
	 * With sFirst of -1 all three states start at zero; otherwise only the given state does, and
	 * the others get the sentinel so no path can begin in them.
	 */
	protected void initRow(int sFirst, int row[]) {
        if (sFirst == -1) {
            row[0] = 0;
            row[1] = 0;
            row[2] = 0;
        } else {
            row[0] = 0xe0000000;
            row[1] = 0xe0000000;
            row[2] = 0xe0000000;
            row[sFirst] = 0;
        }
    }

	protected void fillGapRow(int iFirst, int iLast, int jFirst, int rows[][]) {
        // The first cell after the start takes the better of opening a gap from state 0 and
        // extending one from state 1, and later cells only extend. State 0 copies state 1, and
        // state 2 is blocked because no move in j reaches the first column. Example: with an
        // opening score of -10, an extension score of -1 and a zero start, the next three cells
        // score -10, -11 and -12.
        int sco = rows[iFirst][0] + gapOpenCost;
        int newSco = rows[iFirst][1] + gapExtendCost;
        if (newSco > sco) {
            sco = newSco;
        }
        rows[iFirst + 1][1] = sco;
        rows[iFirst + 1][0] = sco;
        rows[iFirst + 1][2] = 0xe0000000;
        for (int i = iFirst + 2; i <= iLast; i++) {
            int row[] = rows[i];
            row[1] = rows[i - 1][1] + gapExtendCost;
            row[0] = row[1];
            row[2] = 0xe0000000;
        }

    }
	
	protected void initBackwardRow(int iFirst, int iLast, int jLast, int lastRow[][], int offset) {
        for (int i = iLast - 1; i >= iFirst; i--) {
            // Cells above the end cell reach it only by steps in i: from state 1 the step extends
            // the gap, from state 0 it opens one, and state 2 is blocked.
            lastRow[i - offset][0] = lastRow[(i + 1) - offset][1] + gapOpenCost;
            lastRow[i - offset][1] = lastRow[(i + 1) - offset][1] + gapExtendCost;
            lastRow[i - offset][2] = 0xe0000000;
        }

    }

	protected void fillForwardRow(int iFirst, int iLast, int j, int lastRows[][], int newRows[][]) {
        // Rows outside this column's fix-point bounds are skipped.
        if (lowerBounds != null && iFirst < lowerBounds[j]) {
            iFirst = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < iLast) {
            iLast = upperBounds[j];
        }
        // The top cell of the clipped range can be entered only by a step in j, so state 1 is
        // blocked there.
        int sco = lastRows[iFirst][0] + gapOpenCost;
        int newSco = lastRows[iFirst][2] + gapExtendCost;
        if (newSco > sco) {
            sco = newSco;
        }
        newRows[iFirst][2] = sco;
        newRows[iFirst][0] = sco;
        newRows[iFirst][1] = 0xe0000000;
        // For each lower cell, state 1 comes from cell i-1 of this column and state 2 from row i
        // of the previous column, each either opening from state 0 or extending its own state.
        // State 0 is the best of these two and the diagonal from (i-1, j-1), which scores the
        // residue pair i-1, j-1.
        for (int i = iFirst + 1; i <= iLast; i++) {
            int row[] = newRows[i];
            sco = newRows[i - 1][0] + gapOpenCost;
            newSco = newRows[i - 1][1] + gapExtendCost;
            if (newSco > sco) {
                sco = newSco;
            }
            row[1] = sco;
            sco = lastRows[i][0] + gapOpenCost;
            newSco = lastRows[i][2] + gapExtendCost;
            if (newSco > sco) {
                sco = newSco;
            }
            row[2] = sco;
            sco = lastRows[i - 1][0] + scorer.getScore(i - 1, j - 1);
            int sco2 = row[1];
            if (sco2 > sco) {
                sco = sco2;
            }
            sco2 = row[2];
            if (sco2 > sco) {
                sco = sco2;
            }
            row[0] = sco;
        }

    }

	protected void fillBackwardRow(int iFirst, int iLast, int j, int lastRows[][], int newRows[][], int offset) {
        if (lowerBounds != null && iFirst < lowerBounds[j]) {
            iFirst = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < iLast) {
            iLast = upperBounds[j];
        }
        // The bottom cell of the clipped range reaches the next column only by a step in j, so
        // state 1 is blocked there.
        newRows[iLast - offset][0] = lastRows[iLast - offset][2] + gapOpenCost;
        newRows[iLast - offset][2] = lastRows[iLast - offset][2] + gapExtendCost;
        newRows[iLast - offset][1] = 0xe0000000;
        // diag scores the pair (i, j) and moves to state 0 of cell i+1 in the next column. Each
        // state compares it with a step in i to cell i+1 of this column and a step in j to row i
        // of the next column, paying the extension score when the step continues its own gap and
        // the opening score from state 0. State 1 cannot take a step in j, and state 2 cannot take
        // a step in i.
        for (int i = iLast - 1; i >= iFirst; i--) {
            int row[] = newRows[i - offset];
            int diag = lastRows[(i + 1) - offset][0] + scorer.getScore(i, j);
            int sco2 = diag;
            int sco = newRows[(i + 1) - offset][1] + gapOpenCost;
            if (sco > sco2) {
                sco2 = sco;
            }
            sco = lastRows[i - offset][2] + gapOpenCost;
            if (sco > sco2) {
                sco2 = sco;
            }
            row[0] = sco2;
            sco2 = diag;
            sco = newRows[(i + 1) - offset][1] + gapExtendCost;
            if (sco > sco2) {
                sco2 = sco;
            }
            row[1] = sco2;
            sco2 = diag;
            sco = lastRows[i - offset][2] + gapExtendCost;
            if (sco > sco2) {
                sco2 = sco;
            }
            row[2] = sco2;
        }

    }

	/**
	 * Gets the state (0,1, or 2) of the best node within the currently
	 * aligned segment
     * @return the best state after calling findBestRow
     */
	@Override
    public int getBestState() {
        return bestState;
    }

	/**
	 * Gets the best score of the sub alignment within the currently aligned
	 * segment.
     * @return the best score after calling findBestRow or align
     */
	@Override
    public int getBestScore() {
        return maxScore;
    }

	@Override
	public int getStateCount() {
		// Matches the three entries per cell in every score row.
		return 3;
	}
}
