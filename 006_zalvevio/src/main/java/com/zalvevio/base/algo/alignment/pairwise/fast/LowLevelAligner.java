/*
 * Declares an aligner over two sequences given by setSequenceOne and setSequenceTwo, scored
 * through the returned Matcher. A caller either traces a full path with calculateAlignment and
 * reads its coordinates, or asks calculateOptimalX for the best crossing on one row and then reads
 * score and state.
 */
package com.zalvevio.base.algo.alignment.pairwise.fast;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public interface
  LowLevelAligner
{
  
  
  
  
  
  
  public Matcher getMatcher();
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  public void calculateAlignment( final int startX, final int startY, final int startState,
    final int endX,   final int endY,   final int endState);
  
  
  
  
  
  
  public int[] getXCoordinates();
  
  
  
  
  
  
  public int[] getYCoordinates();
  
  
  
  
  
  
  
  
  
  
  
  
  public int calculateOptimalX( final int startX, final int startY, final int startState,
    final int endX,   final int endY,   final int endState,
    final int centerY);
  
  
  
  
  
  
  public int getOptimalState();
  
  
  
  
  
  
  public int getOptimalScore();
  
  
  
  
  
  
  public void setSequenceOne( final Object sequence);
  
  
  
  
  
  
  public void setSequenceTwo( final Object sequence);
  
  
  
  
  
  
  public int getNumberOfStates();
  
}
