/*
 * Computes global alignments of two sequences under an affine gap model with three states per
 * cell, where x runs over sequence one, y over sequence two, and scores come from the matcher.
 * Optional fix points confine each row y to the x range fixPointStartX[y]..fixPointEndX[y] and
 * block moves that leave it. calculateAlignment fills a whole backward matrix for a rectangle and
 * traces a path from its start corner. calculateOptimalX instead runs forward and backward passes
 * that keep only two rows each, then picks the best crossing of a center row. setSequenceOne must
 * run before either, since it sizes the reusable rows, and setFixPoints needs both sequences set.
 */
package com.zalvevio.base.algo.alignment.pairwise.fast;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class
  FastFixPointAffineGapAligner
  implements LowLevelAligner, AdjustableAligner
{
  /**
   * Score of the last calculateAlignment or calculateOptimalX call; optimalState is set only by
   * calculateOptimalX.
   */
  protected int          optimalScore;
  protected int          optimalState;
  /**
   * Path from the last calculateAlignment, one entry per visited cell; both arrays have equal
   * length.
   */
  protected int[]        xCoordinates;
  protected int[]        yCoordinates;
  protected Matcher      matcher;
  protected int          gapFirstScore;
  protected int          gapExtensionScore;
  /**
   * Rolling DP rows of lengthOne+1 cells, each holding three state scores; passes alternate
   * between rowA and rowB, while rowC parks a finished forward row.
   */
  protected int[][]      rowA;
  protected int[][]      rowB;
  protected int[][]      rowC;
  /**
   * Per y from 0 to lengthTwo, the lowest and highest allowed x; null when no fix points are set,
   * which lifts every limit.
   */
  protected int[]        fixPointStartX = null;
  protected int[]        fixPointEndX = null;
  
  
  /**
   * Marks an unreachable state: -2^29 loses every max, yet adding a few gap or match scores to it
   * stays far from int overflow.
   */
  protected static final int MINUS_A_LOT = -536870912;
  
  
  
  
  public FastFixPointAffineGapAligner( final Matcher matcher, final int gapFirstScore,
    final int gapExtensionScore)
  {
    this.matcher = matcher;
    this.gapFirstScore = gapFirstScore;
    this.gapExtensionScore = gapExtensionScore;
  }
  
  
  
  
  
  @Override
  public Matcher getMatcher()
  {
    return matcher;
  }
  
  
  
  
  
  @Override
  public void setSequenceOne( final Object sequence)
  {
    matcher.setSequenceOne( sequence);
    final int length = matcher.getLengthOne();
    // Rows are indexed by x, so their length follows sequence one; setting a new sequence one
    // replaces any earlier rows.
    rowA = new int[length+1][3];
    rowB = new int[length+1][3];
    rowC = new int[length+1][3];
  }
  
  
  
  
  
  @Override
  public void setSequenceTwo( final Object sequence)
  {
    matcher.setSequenceTwo( sequence);
  }
  
  /**
   * When Null.isEmpty reports the list empty, limits are cleared. Otherwise each consecutive pair,
   * framed by an origin point and a closing point built from both sequence lengths, sets limits
   * for the y rows it spans, and later pairs overwrite the end limits of rows they share.
   */
  public void setFixPoints( final List<FixPoint> fixPoints)
  {
    if ( Null.isEmpty( fixPoints)) {
      fixPointStartX = null;
      fixPointEndX = null;
      return;
    }
    
    final int len = matcher.getLengthTwo();
    fixPointStartX = new int[ len+1];
    fixPointEndX = new int[ len+1];
    
    FixPoint lastFix = new FixPoint( 0, 0, 0, 0);
    for ( Iterator<FixPoint> i = fixPoints.iterator(); i.hasNext(); ) {
      final FixPoint fixPoint = i.next();
      setFixPointLimits( lastFix, fixPoint);
      lastFix = fixPoint;
    }
    
    setFixPointLimits( lastFix, new FixPoint( matcher.getLengthOne(),
      matcher.getLengthOne(), matcher.getLengthTwo(), matcher.getLengthTwo()));
  }
  
  /**
   * For each y from fp1.minPosition2 to fp2.maxPosition2 the end limit becomes fp2.maxPosition1,
   * while the start limit becomes fp1.minPosition1 only past fp1's own y band. Example: origin,
   * then a point with minPosition2=3, maxPosition2=4, minPosition1=5, maxPosition1=6, gives rows
   * 0..4 end 6 and rows 1..4 start 0; the next pair sets rows 5 and up to start 5 and rows 3 and
   * up to the closing end.
   */
  private void setFixPointLimits( FixPoint fp1, FixPoint fp2)
  {
    for ( int i=fp1.minPosition2; i<=fp2.maxPosition2; ++i) {
      // The fp2.maxPosition2 == 0 case lets a pair lying wholly on row 0 still write a start
      // limit.
      if ( i > fp1.maxPosition2 || fp2.maxPosition2 == 0)
        fixPointStartX[i] = fp1.minPosition1;
      fixPointEndX[i] = fp2.maxPosition1;
    }
  }
  
  
  
  
  /**
   * Builds the full backward matrix for the rectangle, indexed relative to (startX, startY), then
   * walks it from the start corner, each step taking the first move whose stored score reproduces
   * the current cell. A startState of -1 lets the best of the three start states win.
   */
  @Override
  public void calculateAlignment( final int startX, final int startY, final int startState,
    final int endX,   final int endY,   final int endState)
  {
    // Cells the fill does not write stay zero from array creation, including the end corner, so
    // scores measure the path from a cell to that corner.
    final int[][][] row = new int[ endY - startY + 1][endX - startX + 1][3];
    
    // Offset startX makes the matrix zero-based in x.
    backwardFillRow( startX, endX, endY, row[ endY-startY], startX);
    for ( int i=endY-1; i>=startY; --i)
      backwardMoveRow( startX, endX, i, row[i+1-startY], row[i-startY], startX);
    
    int state = startState;
    optimalScore = Integer.MIN_VALUE;
    if ( startState != -1) {
      optimalScore = row[0][0][state];
    } else {
      for ( int i=0; i<3; ++i) {
        final int s = row[0][0][i];
        if ( s > optimalScore) {
          optimalScore = s;
          state = i;
        }
      }
    }
    
    final List<Integer> xList = new ArrayList<Integer>();
    final List<Integer> yList = new ArrayList<Integer>();
    int x=0, y=0;
    // Tie order: a diagonal match wins over a horizontal gap, which wins over a vertical step; the
    // vertical step is taken as the remaining choice without a score check.
    while ( true) {
      xList.add( Integer.valueOf( x+startX));
      yList.add( Integer.valueOf( y+startY));
      if ( x == endX-startX && y == endY-startY)
        break;
      if ( x < endX-startX && y < endY-startY) {
        // Any state may close with a match, which always lands in state 0 of the diagonal cell.
        if ( row[y][x][state] == row[y+1][x+1][0] + matcher.getScore( x+startX, y+startY)) {
          if ( fixPointStartX == null || (fixPointStartX[y + 1 + startY] <= x + startX) &&
              (x+1 + startX <= fixPointEndX[y + startY])) {
            ++x;
            ++y;
            state = 0;
            continue;
          }
        }
      }
      if ( x < endX-startX && (fixPointStartX == null ||
          (x+1 + startX <= fixPointEndX[y + startY]))) {
        // A horizontal step from state 0 opens a gap and from state 1 extends it; state 2 never
        // turns into a horizontal gap.
        if (    state == 0 && row[y][x][state] == row[y][x+1][1] + gapFirstScore
             || state == 1 && row[y][x][state] == row[y][x+1][1] + gapExtensionScore) {
          ++x;
          state = 1;
          continue;
        }
      }
      ++y;
      state = 2;
    }
    
    // Copies the boxed lists into plain int arrays for the getters.
    xCoordinates = new int[ xList.size()];
    {
      int p = 0;
      for ( Iterator<Integer> i=xList.iterator(); i.hasNext(); ++p)
        xCoordinates[p] = i.next().intValue();
    }
    
    yCoordinates = new int[ yList.size()];
    {
      int p = 0;
      for ( Iterator<Integer> i=yList.iterator(); i.hasNext(); ++p)
        yCoordinates[p] = i.next().intValue();
    }
  }
  
  
  
  
  
  @Override
  public int[] getXCoordinates()
  {
    return xCoordinates;
  }
  
  
  
  
  
  @Override
  public int[] getYCoordinates()
  {
    return yCoordinates;
  }
  
  
  
  
  
  /**
   * Forward scores from the start to row centerY plus backward scores from the end to centerY
   * give, per x and state, the best score of a path through that cell. The best x is returned with
   * its state and score stored, or -1 if the fix-point range on centerY is empty.
   */
  @Override
  public int calculateOptimalX( final int startX, final int startY, final int startState,
    final int endX,   final int endY,   final int endState,
    final int centerY)
  {
    final int[][] forwardRow = forwardCalc( startX, startY, startState, endX, centerY);
    // backwardCalc overwrites rowA and rowB, so the forward result moves into rowC and rowC's old
    // array takes its slot, keeping three distinct arrays.
    if ( forwardRow == rowA)
      rowA = rowC;
    else
      rowB = rowC;
    rowC = forwardRow;
    final int[][] backwardRow= backwardCalc( startX, centerY, endX, endY, endState);
    
    optimalScore = Integer.MIN_VALUE;
    int optimalXCoordinate = -1;
    
    int i = startX;
    int j = endX;
    if (fixPointStartX != null) {
      if (startX < fixPointStartX[centerY]) {
        i = fixPointStartX[centerY];
      }
      if (endX > fixPointEndX[centerY]) {
        j = fixPointEndX[centerY];
      }
    }
    for ( int total, x=i; x<=j; ++x) {
      for ( int k=0; k<forwardRow[x].length; ++k) {
        total = forwardRow[x][k] + backwardRow[x][k];
        // Strict > keeps the smallest x and, within it, the lowest state on ties.
        if ( total > optimalScore) {
          optimalScore = total;
          optimalXCoordinate = x;
          optimalState = k;
        }
      }
    }
    return optimalXCoordinate;
  }
  
  
  
  
  
  /**
   * Fills rows startY..endY alternating between rowA and rowB, starting in rowA, and returns
   * whichever holds row endY. Example: startY=0, endY=1 leaves row 1 in rowB.
   */
  protected int[][] forwardCalc( final int startX, final int startY, final int startState,
    final int endX,   final int endY)
  {
    setFirstEntry( startState, rowA[startX]);
    forwardFillRow( startX, endX, startY, rowA);
    
    for ( int i=startY+1; i<=endY; ++i) {
      forwardMoveRow( startX, endX, i, rowA, rowB);
      if ( ++i <= endY)
        forwardMoveRow( startX, endX, i, rowB, rowA);
      else
        return rowB;
    }
    
    return rowA;
  }
  
  /**
   * A state of -1 makes every start state free; otherwise only the given state starts at zero and
   * the others are unreachable.
   */
  protected void setFirstEntry( final int state, final int[] entry)
  {
    if ( state == -1) {
      entry[0] = entry[1] = entry[2] = 0;
    } else {
      entry[0] = entry[1] = entry[2] = MINUS_A_LOT;
      entry[ state] = 0;
    }
  }
  
  /**
   * First row: cells right of the start are reachable only by a horizontal gap, so state 0 equals
   * state 1 and state 2 is unreachable.
   */
  protected void forwardFillRow( final int startX, final int endX, final int dstY,
    final int[][] dstRow)
  {
    int i = startX;
    int j = endX;
    if (fixPointStartX != null) {
      if (startX < fixPointStartX[dstY]) {
        i = fixPointStartX[dstY];
      }
    }
    if (fixPointEndX != null) {
      if (fixPointEndX[dstY] < endX) {
        j = fixPointEndX[dstY];
      }
    }
    
    // The first step opens from state 0 or extends an open gap from state 1, whichever is higher.
    int best = dstRow[i][0] + gapFirstScore;
    int s = dstRow[i ][1] + gapExtensionScore;
    if ( s > best)
      best = s;
    dstRow[i+1][1] = dstRow[i+1][0] = best;
    dstRow[i+1][2] = MINUS_A_LOT;
    
    for ( int x=i+2; x<=j; ++x) {
      dstRow[x][1] = dstRow[x-1][1] + gapExtensionScore;
      dstRow[x][0] = dstRow[x][1];
      dstRow[x][2] = MINUS_A_LOT;
    }
  }
  
  /**
   * Computes row dstY from row dstY-1: state 1 from the left neighbour, state 2 from the cell
   * above, state 0 the best of these and a diagonal match. Moves leaving a row's fix-point band
   * get MINUS_A_LOT.
   */
  protected void forwardMoveRow( final int startX, final int endX, final int dstY,
    final int[][] srcRow, final int[][] dstRow)
  {
    int i = startX;
    int j = endX;
    int best, s;
    
    if (fixPointStartX != null) {
      if (startX < fixPointStartX[dstY]) {
        i = fixPointStartX[dstY];
      }
    }
    if (fixPointEndX != null) {
      if (fixPointEndX[dstY] < endX) {
        j = fixPointEndX[dstY];
      }
    }
    
    best = srcRow[i][0] + gapFirstScore;
    s = srcRow[i][2] + gapExtensionScore;
    if ( s > best)
      best = s;
    // The first column is entered only from above, so its horizontal state is unreachable.
    dstRow[i][2] = dstRow[i][0] = best;
    dstRow[i][1] = MINUS_A_LOT;
    
    for ( int x=i+1; x<=j; ++x) {
      final int[] dstEntry = dstRow[x];
      
      // A horizontal move from x-1 is barred when x-1 lies left of this row's start limit.
      if ( (fixPointStartX != null && fixPointStartX[dstY] > x-1)) {
        dstEntry[1] = MINUS_A_LOT;
      } else {
        best = dstRow[x-1][0] + gapFirstScore;
        s = dstRow[x-1][1] + gapExtensionScore;
        if ( s > best)
          best = s;
        dstEntry[1] = best;
      }
      
      // A vertical move is barred when x lies past the previous row's end limit.
      if ( fixPointStartX != null && x > fixPointEndX[dstY-1]) {
        dstEntry[2] = MINUS_A_LOT;
      } else {
        best = srcRow[x][0] + gapFirstScore;
        s = srcRow[x][2] + gapExtensionScore;
        if ( s > best)
          best = s;
        dstEntry[2] = best;
      }
      
      if ( fixPointStartX != null && (fixPointStartX[dstY] > x-1 || x > fixPointEndX[dstY-1])) {
        best = MINUS_A_LOT;
      } else {
        // The diagonal step consumes position x-1 of sequence one and dstY-1 of sequence two.
        best = srcRow[x-1][0] + matcher.getScore( x-1, dstY-1);
      }
      if ( (s = dstEntry[1]) > best)
        best = s;
      if ( (s = dstEntry[2]) > best)
        best = s;
      dstEntry[0] = best;
    }
  }
  
  
  /**
   * Mirrors forwardCalc from row endY up to startY with offset 0, so x stays absolute; returns the
   * array holding row startY.
   */
  protected int[][] backwardCalc( final int startX, final int startY, final int endX,
    final int endY, final int endState)
  {
    setFirstEntry( endState, rowA[endX]);
    backwardFillRow( startX, endX, endY, rowA, 0);
    
    for ( int i=endY-1; i>=startY; --i) {
      backwardMoveRow( startX, endX, i, rowA, rowB, 0);
      if ( --i >= startY)
        backwardMoveRow( startX, endX, i, rowB, rowA, 0);
      else
        return rowB;
    }
    return rowA;
  }
  
  /**
   * Last row: cells reach the end only by a horizontal gap, so state 0 opens it and state 1
   * extends it; the end cell comes from setFirstEntry or array creation.
   */
  protected void backwardFillRow( final int startX, final int endX, final int dstY,
    final int[][] dstRow, final int offset)
  {
    int i = startX;
    int j = endX;
    
    if (fixPointStartX != null) {
      if (startX < fixPointStartX[dstY]) {
        i = fixPointStartX[dstY];
      }
    }
    if (fixPointEndX != null) {
      if (fixPointEndX[dstY] < endX) {
        j = fixPointEndX[dstY];
      }
    }
    
    // offset maps absolute x to array index: 0 for rolling rows, startX for the full matrix.
    for ( int x=j-1, offsetX=x-offset; x>=i; --x, --offsetX) {
      dstRow[offsetX][0] = dstRow[offsetX+1][1] + gapFirstScore;
      dstRow[offsetX][1] = dstRow[offsetX+1][1] + gapExtensionScore;
      dstRow[offsetX][2] = MINUS_A_LOT;
    }
  }
  
  
  protected void backwardMoveRow( final int startX, final int endX, final int dstY,
    final int[][] srcRow, final int[][] dstRow, final int offset)
  {
    int i = startX;
    int j = endX;  
    
    if (fixPointStartX != null) {
      if (startX < fixPointStartX[dstY]) {
        i = fixPointStartX[dstY];
      }
    }
    if (fixPointEndX != null) {
      if (fixPointEndX[dstY] < endX) {
        j = fixPointEndX[dstY];
      }
    }
    
    // the last column can only be reached by a vertical gap
    final int endOffsetX = j - offset;
    dstRow[endOffsetX][0] = srcRow[endOffsetX][2] + gapFirstScore;
    dstRow[endOffsetX][2] = srcRow[endOffsetX][2] + gapExtensionScore;
    dstRow[endOffsetX][1] = MINUS_A_LOT;
    
    for ( int x=j-1, offsetX=x-offset; x>=i; --x, --offsetX) {
      final int[] dstEntry = dstRow[offsetX];
      
      int best;
      int srcMatchScore = MINUS_A_LOT;
      // A diagonal match from (x, dstY) needs x+1 within this row's end limit and x within the
      // next row's start limit.
      if (fixPointStartX == null || (x+1 <= fixPointEndX[dstY] && fixPointStartX[dstY+1] <= x)) {
        srcMatchScore = srcRow[offsetX+1][0] + matcher.getScore( x, dstY);
      }
      best = srcMatchScore; 
      int s;
      // A horizontal move needs x+1 within this row's end limit; a vertical one needs x within the
      // next row's start limit.
      if (fixPointStartX == null || x+1 <= fixPointEndX[dstY] ) {
        s = dstRow[offsetX+1][1] + gapFirstScore;
        if ( s > best)
          best = s;
      }
      if (fixPointStartX == null || fixPointStartX[dstY+1] <= x) {
        s = srcRow[offsetX][2]   + gapFirstScore;
        if ( s > best)
          best = s;
      }
      // State 0 may open either gap, while states 1 and 2 only extend their own gap or close it
      // with a match.
      dstEntry[0] = best;
    
      best = srcMatchScore;      
      if (fixPointStartX == null || x+1 <= fixPointEndX[dstY] ) {
        s = dstRow[offsetX+1][1] + gapExtensionScore; 
        if ( s > best)
          best = s;
      }
      dstEntry[1] = best;
      
      best = srcMatchScore; 
      if (fixPointStartX == null || fixPointStartX[dstY+1] <= x) {
        s = srcRow[offsetX][2]   + gapExtensionScore; 
        if ( s > best)
          best = s;
      }
      dstEntry[2] = best;
    }
  }
  
  
  
  
  
  @Override
  public int getOptimalState()
  {
    return optimalState;
  }
  
  
  
  
  
  @Override
  public int getOptimalScore()
  {
    return optimalScore;
  }
  
  
  
  
  
  /**
   * Matches the inner dimension of every DP row: 0 best overall, 1 horizontal gap, 2 vertical gap.
   */
  @Override
  public int getNumberOfStates()
  {
    return 3;
  }
  
}
