/*
 * Presents several child alignments as one alignment. Children, separators and flags all come from
 * a ChildAlignmentSource on each call, and nothing is cached here. The overall extent is worked
 * out from the children: main start and end are the minimum and maximum over all children, match
 * offsets come from the child ranked first or last by MatchStartAndEndTools, and match positions
 * come from the first and last child. Separators mark the boundaries between children in
 * match-sequence coordinates, so a position can be mapped back to the child that covers it.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Arrays;
import java.util.Set;

class CompoundLocalAlignmentImpl implements CompoundLocalAlignment
{
  /**
   * Supplies children, separators and flags, and is queried anew by every call.
   */
  private final ChildAlignmentSource source;
  private final ScatteredLocalAlignment rootAlignment;

  CompoundLocalAlignmentImpl(ChildAlignmentSource source, ScatteredLocalAlignment rootAlignment)
  {
    this.source = source;
    this.rootAlignment = rootAlignment;
  }

  @Override
  public final int getChildLocalAlignmentCount()
  {
    return this.source.getChildCount();
  }
  /**
   * Every aggregate starts from child 0, so the source must hold at least one child.
   */
  @Override
  public final int getMainStartPosition()
  {
    int result = this.getFirstChild().getMainStartPosition();
    for (int i = 1; i < this.getChildLocalAlignmentCount(); i++)
    {
      int candidate = this.getChildLocalAlignment(i).getMainStartPosition();
      if(candidate < result)
      {
        result = candidate;
      }
    }
    return result;
  }

  /**
   * Returns the offset of the child whose match start compares lowest; only a strictly lower
   * result replaces the choice, so ties keep the earlier child.
   */
  public int getMatchStartOffset()
  {
    BasicLocalAlignment result = this.getFirstChild();
    for (int i = 1; i < this.getChildLocalAlignmentCount(); i++)
    {
      BasicLocalAlignment candidate = this.getChildLocalAlignment(i);
      if(MatchStartAndEndTools.compareMatchStart(candidate, result) < 0)
      {
        result = candidate;
      }
    }
    return result.getMatchStartOffset();
  }

  /**
   * Returns the offset of the child whose match end compares highest; ties keep the earlier child
   * because only a strict > 0 replaces it.
   */
  public int getMatchEndOffset()
  {
    BasicLocalAlignment result = this.getFirstChild();
    for (int i = 1; i < this.getChildLocalAlignmentCount(); i++)
    {
      BasicLocalAlignment candidate = this.getChildLocalAlignment(i);
      if(MatchStartAndEndTools.compareMatchEnd(candidate, result) > 0)
      {
        result = candidate;
      }
    }
    return result.getMatchEndOffset();
  }

  @Override
  public final int getMainEndPosition()
  {
    int result = this.getFirstChild().getMainEndPosition();
    for (int i = 1; i < this.getChildLocalAlignmentCount(); i++)
    {
      int candidate = this.getChildLocalAlignment(i).getMainEndPosition();
      if(candidate > result)
      {
        result = candidate;
      }
    }
    return result;
  }

  /**
   * Unlike the main start, this reads only the first child, so it depends on the source's child
   * order rather than on a scan.
   */
  @Override
  public final int getMatchStartPosition()
  {
    return this.getFirstChild().getMatchStartPosition();
  }
  @Override
  public final int getMatchEndPosition()
  {
    return this.getLastChild().getMatchEndPosition();
  }
  @Override
  public final BasicLocalAlignment getChildLocalAlignment(int index)
  {
    if((index < 0) || (this.getChildLocalAlignmentCount() <= index)) {throw new IndexOutOfBoundsException("index " + index + " is out of bounds [0.." + (this.getChildLocalAlignmentCount() - 1) + "]");}
    return this.getChild(index);
  }

  /**
   * Valid indices run from 0 to count inclusive, giving count + 1 boundaries. With 3 children, 0
   * gives the first separator, 3 gives the last, and 1 and 2 read getSeparators()[0] and [1], so
   * the inner array holds count - 1 entries.
   */
  @Override
  public final int getChildLocalAlignmentSeparator(int index)
  {
    if((index < 0) || index > this.getChildLocalAlignmentCount()) {throw new IndexOutOfBoundsException("index " + index + " is out of bounds [0.." + this.getChildLocalAlignmentCount() + "]");}
    if(index == 0)
    {
      return this.source.getFirstSeparator();
    }
    if(index == this.getChildLocalAlignmentCount())
    {
      return this.source.getLastSeparator();
    }
    return this.getChildOffsets()[index-1];
  }
  public final int[] getChildOffsets()
  {
      return this.source.getSeparators();
  }

  /**
   * The binary search requires the inner separators in ascending order. Example with separators
   * {10, 20} and 3 children: 15 misses with insertion point 1 and maps to child 1, while exactly
   * 10 hits index 0 and maps to child 0, so a position on a separator belongs to the child before
   * it.
   */
  public final int getChildLocalAlignmentIndex(int matchSequencePosition)
  {
      if(matchSequencePosition < this.getChildLocalAlignmentSeparator(0) || this.getChildLocalAlignmentSeparator(this.getChildLocalAlignmentCount()) < matchSequencePosition)
          {
          throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition + " is out of bounds [ " + this.getChildLocalAlignmentSeparator(0) + ".." + this.getChildLocalAlignmentSeparator(this.getChildLocalAlignmentCount()) + "]");
      }
      // a miss yields the insertion point among the inner separators
      int result = Arrays.<int[]>binarySearch(this.getChildOffsets(), matchSequencePosition);
      // A miss returns -(insertionPoint) - 1, and bitwise negation turns it back into the
      // insertion point, which is the child index.
      result = result >= 0 ? result : ~result;
      return result;
  }

  @Override
  public final Set<AlignmentFlag> getFlags()
  {
    return this.source.getFlagSet();
  }
  @Override
  public boolean hasFlag(AlignmentFlag flag)
  {
    return this.source.hasFlag2(flag);
  }

  private BasicLocalAlignment getFirstChild()
  {
    return this.getChild(0);
  }
  private BasicLocalAlignment getLastChild()
  {
    return this.getChild(this.getChildLocalAlignmentCount() - 1);
  }

  private BasicLocalAlignment getChild(int index)
  {
    return this.source.getChild(index);
  }

  public ScatteredLocalAlignment getRootLocalAlignment()
  {
    return this.rootAlignment;
  }


  /**
   * Backing data for one compound alignment.
   */
  interface ChildAlignmentSource
  {
    public int getChildCount();
    public BasicLocalAlignment getChild(int index);

    public int getFirstSeparator();
    public int getLastSeparator();
    public int[] getSeparators();
    public Set<AlignmentFlag> getFlagSet();

    /**
     * hasFlag answers through this method, not through getFlagSet.
     */
    boolean hasFlag2(AlignmentFlag flag);
  }

}
