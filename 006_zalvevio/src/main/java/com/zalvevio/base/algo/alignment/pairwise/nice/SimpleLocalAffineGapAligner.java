/*
 * Turns the affine aligner into a local one. Every cell computed in either direction is raised to
 * at least zero, so a negative-scoring prefix is dropped rather than carried forward. After each
 * row is moved, the row is scanned, and the highest cell value found so far is recorded with its
 * state and x and y coordinates in the inherited optimal fields. Only scoring and the optimum are
 * supported: calculateAlignment always throws.
 */
package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class SimpleLocalAffineGapAligner extends SimpleAffineGapAligner implements LowLevelLocalAligner {
    public SimpleLocalAffineGapAligner( Matcher matcher, int gapFirstScore, int gapExtensionScore ){
        super( matcher, gapFirstScore, gapExtensionScore );
    }

    @Override
    protected void forwardMoveRow( int startX, int endX, int dstY, int[][] srcRow, int[][] dstRow, int offset, boolean ignoreFirst ) {
        super.forwardMoveRow( startX, endX, dstY, srcRow, dstRow, offset, ignoreFirst );
        // The scan runs after the parent has filled the row, so it sees values already clamped to
        // zero.
        setOptimal( startX, endX, dstY, dstRow );
    }

    @Override
    protected void backwardMoveRow( int startX, int endX, int dstY, int[][] srcRow, int[][] dstRow, int offset, boolean ignoreFirst ) {
        super.backwardMoveRow( startX, endX, dstY, srcRow, dstRow, offset, ignoreFirst );
        setOptimal( startX, endX, dstY, dstRow );
    }

    private void setOptimal( int startX, int endX, int dstY, int[][] dstRow ) {
        for ( int i = startX; i <= endX; i++ ) {
            for ( int j = 0; j < getNumberOfStates(); j++ ) {
                // The comparison is strict, so a later cell with an equal score does not replace
                // the one already recorded.
                if ( dstRow[i][j] > optimalScore ) {
                    optimalScore = dstRow[i][j];
                    optimalState = j;
                    optimalXCoordinate = i;
                    optimalYCoordinate = dstY;
                }
            }
        }
    }

    @Override
    protected void setEntryForward( int x, int y, int[][] lowerRow, int[][] upperRow, int offset, boolean doLowerLeft, boolean doLower, boolean doLeft ) {
        super.setEntryForward( x, y, lowerRow, upperRow, offset, doLowerLeft, doLower, doLeft );
        for ( int i = 0; i < getNumberOfStates(); i++ ) {
            // Clamping restarts the alignment: a cell that would score -3 becomes 0, so no local
            // path goes below zero.
            if ( upperRow[x-offset][i] < 0 )
                upperRow[x-offset][i] = 0;
        }
    }

    @Override
    protected void setEntryBackward( int x, int y, int[][] upperRow, int[][] lowerRow, int offset, boolean doUpperRight, boolean doUpper, boolean doRight ) {
        super.setEntryBackward( x, y, upperRow, lowerRow, offset, doUpperRight, doUpper, doRight );
        for ( int i = 0; i < getNumberOfStates(); i++ ) {
            if ( lowerRow[x][i] < 0 )
                lowerRow[x][i] = 0;
        }
    }

    @Override
    public void calculateAlignment( int startX, int startY, int startState, int endX, int endY, int endState ) {
        throw new IllegalArgumentException( "A local aligner should not be used for calculating an alignment" );
    }

    @Override
    protected void setFirstEntry( int state, int[][] row, int position ) {
        // Ignores the requested state and always passes -1 to the parent.
        super.setFirstEntry( -1, row, position );
    }

    public int getOptimalYCoordinate() {
        return optimalYCoordinate;
    }
}
