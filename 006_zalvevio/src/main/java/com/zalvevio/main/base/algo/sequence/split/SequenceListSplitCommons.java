/*
 * Constants and ceiling division shared by the splitting code.
 */
package com.zalvevio.main.base.algo.sequence.split;

public class SequenceListSplitCommons
{
  public static long ceilDiv(long x, long y)
  {
    // Negating the floor of the negated dividend rounds up: ceilDiv(7, 2) = -floorDiv(-7, 2) =
    // -(-4) = 4.
    return -Math.floorDiv(-x, y);
  }

  public static final int MAX_SEQUENCE_LIST_SIZE = Integer.MAX_VALUE;
  public static final int PROGRESS_FREQUENCY = 0xFFFF;
}
