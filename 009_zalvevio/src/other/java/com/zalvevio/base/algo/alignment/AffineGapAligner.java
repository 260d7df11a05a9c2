/*
 * Computes affine-gap alignment scores with three states per cell (0 for the match state, into
 * which the fills also fold gap scores; 1 for a gap that advances the column; 2 for a gap that
 * advances the row) over a grid whose sizes and pair scores come from an AlignmentMatrix.
 * scoreAlignment runs a forward pass down from the start row and a backward pass up from the end
 * row, each keeping only two rows in buffers made by prepare, and sums them on a pivot row to pick
 * the best column there. alignRange instead fills a full backward table for one rectangle and
 * traces a path through it into positionsA and positionsB. setConstraints can limit rows to a
 * column band that the match fills and the traceback respect. prepare must run before
 * scoreAlignment.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentBounds;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "ImplicitArrayToString", "OverlyLargeMethod"})
public class AffineGapAligner implements Aligner, AlignmentResultInfo {
    // Best total from the last scoreAlignment or alignRange call; bestState is the state index (0
    // to 2) that produced it in scoreAlignment.
    protected int bestScore;
    protected int bestState;
    // Absolute column (A) and row (B) of every cell on the last traced path, in path order, with
    // the start and end cells included.
    protected int[] positionsA;
    protected int[] positionsB;
    protected AlignmentMatrix sequences;
    // Added once per gap step: gapOpen for a step out of state 0, gapExtend for each further step
    // in the same gap.
    protected int gapOpen;
    protected int gapExtend;
    // Row buffers holding three state scores per column: the passes alternate between primary and
    // secondary, and tempMatrix keeps the forward row of scoreAlignment so the backward pass
    // cannot overwrite it.
    protected int[][] primaryMatrix;
    protected int[][] secondaryMatrix;
    protected int[][] tempMatrix;
    // Per-row column limits from setConstraints, set and cleared together; null means every column
    // is allowed.
    protected int[] lowerBounds = null;
    protected int[] upperBounds = null;

    // Marks an unreachable state; a quarter of the minimum leaves room to add several scores and
    // penalties without wrapping around to a large positive value.
    protected static final int NEGATIVE_INFINITY = Integer.MIN_VALUE / 4;

    // Constructor

    public AffineGapAligner(AlignmentMatrix sequences,
                            int gapOpen,
                            int gapExtend) {
        this.sequences = sequences;
        this.gapOpen = gapOpen;
        this.gapExtend = gapExtend;
    }

    @Override
    public int getStateCount() {
        return 3;
    }

    @Override
    public AlignmentMatrix getSequences() {
        return sequences;
    }

    @Override
    public void prepare(Object context) {
        sequences.prepare(context);
        final int rows = sequences.getRows();
        primaryMatrix = new int[rows + 1][3];
        secondaryMatrix = new int[rows + 1][3];
        tempMatrix = new int[rows + 1][3];
    }

    @Override
    public void reset(Object context) {
        sequences.reset(context);
    }

    // Null removes the band; otherwise the constraints are walked in list order, each consecutive
    // pair filling the bounds between them, and a closing entry built from the grid size carries
    // the fill to the last index.
    public void setConstraints(final List<AlignmentBounds> constraints) {
        if (constraints == null) {
            lowerBounds = null;
            upperBounds = null;
        } else {
            final int columns = sequences.getColumns();
            lowerBounds = new int[columns + 1];
            upperBounds = new int[columns + 1];

            // The all-zero starting entry makes the first fill begin at index 0.
            AlignmentBounds previous = new AlignmentBounds(0, 0, 0, 0);
            for (AlignmentBounds current : constraints) {
                fillBounds(previous, current);
                previous = current;
            }
            fillBounds(previous, new AlignmentBounds(sequences.getRows(), sequences.getRows(),
                                                     sequences.getColumns(), sequences.getColumns()));
        }
    }

    // Example: previous with start 0, end 0, first 0 and current with end 5, second 7 sets
    // upperBounds[0..5] to 7 and lowerBounds[1..5] to 0, leaving indices up to previous.end for
    // the earlier fill.
    private void fillBounds(final AlignmentBounds previous, final AlignmentBounds current) {
        for (int i = previous.start; i <= current.end; i++) {
            if (i > previous.end) {
                lowerBounds[i] = previous.first;
            }
            upperBounds[i] = current.second;
        }
    }

    // Fills best-to-end scores for every cell of the rectangle from the bottom row upward, then
    // walks forward from the top-left cell choosing at each cell the move whose stored score
    // reproduces the cell's score.
    @Override
    public void alignRange(int beginColumn, int beginRow, int beginState, int endColumn, int endRow, int endState) {
        // Indexed [row - beginRow][column - beginColumn][state]; the end cell keeps Java's zero
        // default, so every state may finish there.
        final int[][][] scoreMatrix = new int[endRow - beginRow + 1][endColumn - beginColumn + 1][3];

        // Fill final row
        fillBackwardGap(beginColumn, endColumn, endRow, scoreMatrix[endRow - beginRow], beginColumn);

        // Fill other rows
        for (int y = endRow - 1; y >= beginRow; y--) {
            // Each row is built from the one below it; passing beginColumn as the offset turns
            // absolute columns into local indices.
            fillBackwardMatch(beginColumn, endColumn, y, scoreMatrix[y + 1 - beginRow], scoreMatrix[y - beginRow], beginColumn);
        }

        // Choose the start state
        int state;
        bestScore = Integer.MIN_VALUE;
        // With beginState -1 the best state at the origin is used, ties going to the lower index
        // because the comparison is strict.
        if (beginState != -1) {
            state = beginState;
            bestScore = scoreMatrix[0][0][state];
        } else {
            int bestSeen = -1;
            for (int current = 0; current < 3; current++) {
                final int newScore = scoreMatrix[0][0][current];
                if (newScore > bestScore) {
                    bestScore = newScore;
                    bestSeen = current;
                }
            }
            state = bestSeen;
        }

        final List<Integer> backwardPositionsA = new ArrayList<Integer>();
        final List<Integer> backwardPositionsB = new ArrayList<Integer>();

        // Traceback
        int i = 0;
        int j = 0;

        // Each pass records the current cell and then takes one step; a diagonal step is tried
        // first, then a column step, then a row step, so equal scores favour them in that order.
        while (true) {
            backwardPositionsA.add(i + beginColumn);
            backwardPositionsB.add(j + beginRow);
            if ((i == (endColumn - beginColumn)) && (j == (endRow - beginRow))) {
                break;
            } else if ((i < (endColumn - beginColumn)) || (j < (endRow - beginRow))) {
                // Check if match.
                if ((j < (endRow - beginRow)) && (i < (endColumn - beginColumn))
                    && (scoreMatrix[j][i][state] == (sequences.getScore(i + beginColumn, j + beginRow) + scoreMatrix[j + 1][i + 1][0]))
                    && ((lowerBounds == null)
                        || ((lowerBounds[j + 1 + beginRow] <= i + beginColumn) && ((i + 1 + beginColumn) <= upperBounds[j + beginRow])))) {
                    // Example: state 0 score 5, pair score 2, and next diagonal state 0 score 3
                    // give 2 + 3 = 5, so the diagonal is taken.
                    i++;
                    j++;
                    state = 0;
                } else if ((i < (endColumn - beginColumn))
                           && ((lowerBounds == null) || ((i + 1 + beginColumn) <= upperBounds[j + beginRow]))
                           && ((state == 0 && scoreMatrix[j][i][state] == scoreMatrix[j][i + 1][1] + gapOpen)
                               || (state == 1 && scoreMatrix[j][i][state] == scoreMatrix[j][i + 1][1] + gapExtend))
                    ) {
                    // Example: gapOpen -3, state 0 score -4, and right neighbour state 1 score -1
                    // give -1 + -3 = -4, so a column gap starts here.
                    i++;
                    state = 1;
                } else {
                    j++;
                    state = 2;
                }
            }
        }

        // The boxed lists are copied into plain arrays for the getters.
        positionsA = new int[backwardPositionsA.size()];
        int position = 0;
        for (int value : backwardPositionsA) {
            positionsA[position++] = value;
        }

        positionsB = new int[backwardPositionsB.size()];
        position = 0;
        for (int value : backwardPositionsB) {
            positionsB[position++] = value;
        }
    }

    @Override
    public int[] getPositionsA() {
        return positionsA;
    }

    @Override
    public int[] getPositionsB() {
        return positionsB;
    }

    // Returns the column on pivotRow where the forward best-from-start and backward best-to-end
    // sums peak, or -1 if the range holds no column, and stores that sum and state in bestScore
    // and bestState.
    @Override
    public int scoreAlignment(int beginColumn, int beginRow, final int beginState,
                              int endColumn, int endRow, final int endState,
                              int pivotRow) {
        int [][] resultA = forwardPass(beginColumn, beginRow, beginState, endColumn, pivotRow);

        // Make sure primaryMatrix and secondaryMatrix work
        if (resultA == primaryMatrix) {
            primaryMatrix = tempMatrix;
        } else {
            secondaryMatrix = tempMatrix;
        }
        tempMatrix = resultA;

        final int[][] resultB = backwardPass(beginColumn, pivotRow, endColumn, endRow, endState);
        this.bestScore = Integer.MIN_VALUE;
        int bestJ = -1;
        // The combining range is cut to the pivot row's band.
        if ((this.lowerBounds != null) && (beginColumn < this.lowerBounds[pivotRow])) { //noinspection AssignmentToMethodParameter
            beginColumn = this.lowerBounds[pivotRow];
        }
        if ((this.lowerBounds != null) && (endColumn > this.upperBounds[pivotRow])) {
            //noinspection AssignmentToMethodParameter
            endColumn = this.upperBounds[pivotRow];
        }
        // Strict comparison keeps the lowest column and then the lowest state among equal sums.
        for (int j = beginColumn; j <= endColumn; j++) {
            for (int current = 0; current < resultA[j].length; current++) {
                final int newScore = resultA[j][current] + resultB[j][current];
                if (newScore > this.bestScore) {
                    this.bestScore = newScore;
                    bestJ = j;
                    this.bestState = current;
                }
            }
        }

        return bestJ;
    }

    // Computes rows beginRow to pivotRow two at a time, alternating buffers, and returns the
    // buffer holding pivotRow; for pivotRow = beginRow + 1 that is secondaryMatrix, for beginRow +
    // 2 primaryMatrix.
    protected int[][] forwardPass(final int beginColumn,
                                  final int beginRow,
                                  final int beginState,
                                  final int endColumn,
                                  final int pivotRow) {
        initRow(beginState, primaryMatrix[beginColumn]);

        // Copy first row
        fillForwardGap(beginColumn, endColumn, beginRow, primaryMatrix);

        for (int y = beginRow + 1; y <= pivotRow; y++) {
            fillForwardMatch(beginColumn, endColumn, y, primaryMatrix, secondaryMatrix);
            y++;
            if (y <= pivotRow) {
                fillForwardMatch(beginColumn, endColumn, y, secondaryMatrix, primaryMatrix);
            } else {
                return secondaryMatrix;
            }
        }

        return primaryMatrix;
    }

    // State -1 lets the path start in any state at zero cost; otherwise only the given state
    // starts at zero and the others are unreachable.
    protected void initRow(final int state, final int[] row) {
        if (state == -1) {
            row[0] = 0;
            row[1] = 0;
            row[2] = 0;
            return;
        } else {
            row[0] = NEGATIVE_INFINITY;
            row[1] = NEGATIVE_INFINITY;
            row[2] = NEGATIVE_INFINITY;
        }
        row[state] = 0;
    }

    // The first row can only be reached by column gaps: the first step opens or extends from the
    // starting cell, later steps extend, and state 0 copies state 1 so it holds the best score.
    protected void fillForwardGap(final int beginColumn, final int endColumn, final int y, final int[][] matrix) {
        matrix[beginColumn + 1][1] = Math.max(matrix[beginColumn][0] + gapOpen, matrix[beginColumn][1] + gapExtend);
        matrix[beginColumn + 1][0] = matrix[beginColumn + 1][1];
        matrix[beginColumn + 1][2] = NEGATIVE_INFINITY;
        for (int x = beginColumn + 2; x <= endColumn; x++) {
            matrix[x][1] = matrix[x - 1][1] + gapExtend;
            matrix[x][0] = matrix[x][1];
            matrix[x][2] = NEGATIVE_INFINITY;
        }
    }

    // Builds one forward row from the row above: state 1 from the left neighbour, state 2 from the
    // cell above, and state 0 as the best of the diagonal match and both gaps.
    protected void fillForwardMatch(int beginColumn, int endColumn, final int y,
                                    final int[][] oldMatrix, final int[][] newMatrix) {
        // Restrict the row to the constrained band
        if (lowerBounds != null && beginColumn < lowerBounds[y]) {
            beginColumn = lowerBounds[y];
        }
        if (upperBounds != null && upperBounds[y] < endColumn) {
            endColumn = upperBounds[y];
        }
        final int x = beginColumn;
        // The band's first column has no left neighbour, so only a row gap can reach it; example:
        // gapOpen -3, gapExtend -1, old state 0 of 5 and old state 2 of 4 give max(2, 3) = 3.
        newMatrix[x][2] = Math.max(oldMatrix[x][0] + gapOpen, oldMatrix[x][2] + gapExtend);
        newMatrix[x][0] = newMatrix[x][2];
        newMatrix[x][1] = NEGATIVE_INFINITY;
        for (int ix = x + 1; ix <= endColumn; ix++) {
            newMatrix[ix][1] = Math.max(newMatrix[ix - 1][0] + gapOpen, newMatrix[ix - 1][1] + gapExtend);
            newMatrix[ix][2] = Math.max(oldMatrix[ix][0] + gapOpen, oldMatrix[ix][2] + gapExtend);
            newMatrix[ix][0] = Math.max(oldMatrix[ix - 1][0]
                                        + sequences.getScore(ix - 1, y - 1), newMatrix[ix][1]);
            newMatrix[ix][0] = Math.max(newMatrix[ix][0], newMatrix[ix][2]);
        }
    }

    // Mirrors forwardPass from endRow up to pivotRow, starting from endState at endColumn, and
    // returns the buffer holding pivotRow.
    protected int[][] backwardPass(final int beginColumn,
                                   final int pivotRow,
                                   final int endColumn,
                                   final int endRow,
                                   final int endState) {
        initRow(endState, primaryMatrix[endColumn]);

        // Fill last row
        fillBackwardGap(beginColumn, endColumn, endRow, primaryMatrix, 0);

        for (int y = endRow - 1; y >= pivotRow; y--) {
            fillBackwardMatch(beginColumn, endColumn, y, primaryMatrix, secondaryMatrix, 0);
            y--;
            if (y >= pivotRow) {
                fillBackwardMatch(beginColumn, endColumn, y, secondaryMatrix, primaryMatrix, 0);
            } else {
                return secondaryMatrix;
            }
        }

        return primaryMatrix;
    }

    // On the last row only column gaps remain: state 0 pays gapOpen and state 1 gapExtend on the
    // right neighbour's state 1; offset shifts absolute columns to array indices.
    protected void fillBackwardGap(final int beginColumn, final int endColumn, final int y, final int[][] matrix, final int offset) {
        for (int x = endColumn - 1; x >= beginColumn; x--) {
            matrix[x - offset][0] = matrix[x + 1 - offset][1] + gapOpen;
            matrix[x - offset][1] = matrix[x + 1 - offset][1] + gapExtend;
            matrix[x - offset][2] = NEGATIVE_INFINITY;
        }
    }

    // Builds one backward row from the row below, where each state's score is the best remaining
    // total when leaving the cell in that state.
    protected void fillBackwardMatch(int beginColumn, int endColumn, final int y,
                                     final int[][] oldMatrix, final int[][] newMatrix, final int offset) {
        // Restrict the row to the constrained band
        if (lowerBounds != null && beginColumn < lowerBounds[y]) {
            beginColumn = lowerBounds[y];
        }
        if (upperBounds != null && upperBounds[y] < endColumn) {
            endColumn = upperBounds[y];
        }
        int realEndColumn = endColumn;

        // The band's last column can only continue down, opening from state 0 or extending in
        // state 2, so state 1 is unreachable.
        newMatrix[realEndColumn - offset][0] = oldMatrix[realEndColumn - offset][2] + gapOpen;
        newMatrix[realEndColumn - offset][2] = oldMatrix[realEndColumn - offset][2] + gapExtend;
        newMatrix[realEndColumn - offset][1] = NEGATIVE_INFINITY;
        // The diagonal match is open to every state, while state 1 may also extend right, state 2
        // may extend down, and state 0 may open either gap.
        for (int x = realEndColumn - 1; x >= beginColumn; x--) {
            final int matchScore = oldMatrix[x + 1 - offset][0] + sequences.getScore(x, y);
            newMatrix[x - offset][0] = Math.max(matchScore,
                                                newMatrix[x + 1 - offset][1] + gapOpen);
            newMatrix[x - offset][0] = Math.max(oldMatrix[x - offset][2] + gapOpen, newMatrix[x - offset][0]);

            newMatrix[x - offset][1] = Math.max(matchScore,
                                                newMatrix[x + 1 - offset][1] + gapExtend);
            newMatrix[x - offset][2] = Math.max(matchScore,
                                                oldMatrix[x - offset][2] + gapExtend);
        }
    }

    @Override
    public int getBestState() {
        return this.bestState;
    }

    @Override
    public int getBestScore() {
        return this.bestScore;
    }
}
