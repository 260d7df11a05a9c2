/*
 * Presents a set of basic child alignments as one compound local alignment, delegating storage to
 * a children-information object and computing spans over the children. Main start and end are the
 * minimum and maximum over all children. Match offsets come from the child with the earliest start
 * or the latest end, while match start and end positions come from the first and last child.
 * Separators bound the children: index 0 and index count come from dedicated accessors and inner
 * ones from an array, which a binary search uses to map a match position to a child index. Every
 * span method reads the first child, so these methods assume at least one child.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Arrays;
import java.util.Set;

/**
 * Implementation of the <code>CompoundLocalAlignment</code> interface based on
 * the basic local alignments supplied by a <code>CompoundLocalAlignmentChildrenInformation</code>.
 */

class CompoundLocalAlignmentFromBasicLocalAlignments implements CompoundLocalAlignment
{
  /**
   * Supplies children, separators and flags; every query is forwarded to it and nothing is cached
   * here.
   */
  private final CompoundLocalAlignmentChildrenInformation compoundLocalAlignmentChildrenInformation;
  /**
   * Returned as the root alignment and not otherwise used.
   */
  private final ScatteredLocalAlignment parent;

  /**
   * Constructs a <code>CompoundLocalAlignmentFromBasicLocalAlignments</code>
   * with the specified <code>CompoundLocalAlignmentChildrenInformation</code> and parent.
   *
   * @param compoundLocalAlignmentChildrenInformation
   *                         a data structure encapsulating all the
   *                         information about the children of the specified local alignment.
   *                         Must not be <em>null</em>.
   * @param parent           the parent local alignment.
   */
  CompoundLocalAlignmentFromBasicLocalAlignments(
      final CompoundLocalAlignmentChildrenInformation compoundLocalAlignmentChildrenInformation,
      final ScatteredLocalAlignment parent)
  {
    this.compoundLocalAlignmentChildrenInformation = compoundLocalAlignmentChildrenInformation;
    this.parent = parent;
  }

  @Override
  public final int getChildLocalAlignmentCount()
  {
    return compoundLocalAlignmentChildrenInformation.getChildCount();
  }

  /**
   * Returns the minimum {@link BasicLocalAlignment#getMainStartPosition() basic local alignment main start position} for this local alignment.
   */
  @Override
  public final int getMainStartPosition()
  {
    // The minimum is found by scanning all children rather than taken from child 0, so children
    // starting at 40 and 12 give 12.
    int mainStartPositionCurrentMin = getFirstChildAlignment().getMainStartPosition();
    for (int currentChildLocalAlignmentIndex = 1; currentChildLocalAlignmentIndex < getChildLocalAlignmentCount(); currentChildLocalAlignmentIndex++)
    {
      final BasicLocalAlignment currentBasicLocalAlignment = getChildLocalAlignment(currentChildLocalAlignmentIndex);
      {
        final int currentMainStartPosition = currentBasicLocalAlignment.getMainStartPosition();
        if (currentMainStartPosition < mainStartPositionCurrentMin)
        {
          mainStartPositionCurrentMin = currentMainStartPosition;
        }
      }
    }
    return mainStartPositionCurrentMin;
  }

  /**
   * Returns the match start offset of the child alignment with the earliest match start.
   */
  @Override
  public int getMatchStartOffset()
  {
    BasicLocalAlignment alignment = getFirstChildAlignment();
    for (int currentChildLocalAlignmentIndex = 1; currentChildLocalAlignmentIndex < getChildLocalAlignmentCount(); currentChildLocalAlignmentIndex++)
    {
      final BasicLocalAlignment currentBasicLocalAlignment = getChildLocalAlignment(currentChildLocalAlignmentIndex);
      // Ordering is delegated to MatchStartAndEndTools.compareMatchStart. On ties the earlier
      // child is kept, since only a strictly smaller result replaces it.
      if (MatchStartAndEndTools.compareMatchStart(currentBasicLocalAlignment, alignment) < 0)
      {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchStartOffset();
  }

  /**
   * Returns the match end offset of the child alignment with the latest match end.
   */
  @Override
  public int getMatchEndOffset()
  {
    BasicLocalAlignment alignment = getFirstChildAlignment();
    for (int currentChildLocalAlignmentIndex = 1; currentChildLocalAlignmentIndex < getChildLocalAlignmentCount(); currentChildLocalAlignmentIndex++)
    {
      final BasicLocalAlignment currentBasicLocalAlignment = getChildLocalAlignment(currentChildLocalAlignmentIndex);
      // Only a strictly later match end replaces the current choice, so ties keep the earlier
      // child.
      if (MatchStartAndEndTools.compareMatchEnd(currentBasicLocalAlignment, alignment) > 0)
      {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchEndOffset();
  }

  /**
   * Returns the maximum {@link BasicLocalAlignment#getMainEndPosition() basic local alignment main end position} for this local alignment.
   */
  @Override
  public final int getMainEndPosition()
  {
    int mainEndPositionCurrentMax = getFirstChildAlignment().getMainEndPosition();
    for (int currentChildLocalAlignmentIndex = 1; currentChildLocalAlignmentIndex < getChildLocalAlignmentCount(); currentChildLocalAlignmentIndex++)
    {
      final BasicLocalAlignment currentBasicLocalAlignment = getChildLocalAlignment(currentChildLocalAlignmentIndex);
      {
        final int currentMainEndPosition = currentBasicLocalAlignment.getMainEndPosition();
        if (currentMainEndPosition > mainEndPositionCurrentMax)
        {
          mainEndPositionCurrentMax = currentMainEndPosition;
        }
      }
    }
    return mainEndPositionCurrentMax;
  }

  @Override
  public final int getMatchStartPosition()
  {
    // Unlike the main positions, this is taken from child 0 alone rather than from a scan over the
    // children.
    return getFirstChildAlignment().getMatchStartPosition();
  }

  @Override
  public final int getMatchEndPosition()
  {
    // Taken from the last child alone, without a scan.
    return getLastChildAlignment().getMatchEndPosition();
  }

  @Override
  public final BasicLocalAlignment getChildLocalAlignment(final int index)
  {
    // Valid indexes run from 0 to count - 1; others throw IndexOutOfBoundsException with the valid
    // range in the message.
    if (index >= 0 && getChildLocalAlignmentCount() > index)
    {
      return getChildAlignment(index);
    }
    throw new IndexOutOfBoundsException(
        "index " +
            index +
            " is out of bounds [0.." +
            (getChildLocalAlignmentCount() - 1) +
            "]");
  }

  @Override
  public final int getChildLocalAlignmentSeparator(final int index)
  {
    // Separators run from 0 to count inclusive, one more than the children. Separator i and i + 1
    // serve as the start and end of child i, as the indel counter in BasicLocalAlignmentImplTools
    // uses them.
    if (index >= 0 && index <= getChildLocalAlignmentCount())
    {
      if (index == 0)
      {
        return compoundLocalAlignmentChildrenInformation.getFirstChildLocalAlignmentSeparator();
      }
      else if (index == getChildLocalAlignmentCount())
      {
        return compoundLocalAlignmentChildrenInformation.getLastChildLocalAlignmentSeparator();
      }
      else
      {
        // The array holds only the inner separators, so index i is read at i - 1; with 3 children,
        // indexes 1 and 2 map to array slots 0 and 1.
        return getChildLocalAlignmentSeparators()[index - 1];
      }
    }
    throw new IndexOutOfBoundsException(
        "index " +
            index +
            " is out of bounds [0.." +
            getChildLocalAlignmentCount() +
            "]");
  }

  public final int[] getChildLocalAlignmentSeparators()
  {
    return compoundLocalAlignmentChildrenInformation.getChildLocalAlignmentSeparators();
  }

  public final int getChildLocalAlignmentIndex(final int matchSequencePosition)
  {
    // Positions outside the outer separators throw. Positions inside are located by a binary
    // search over the inner separators, which therefore must be sorted ascending.
    if (matchSequencePosition >= getChildLocalAlignmentSeparator(0) &&
        getChildLocalAlignmentSeparator(getChildLocalAlignmentCount()) >= matchSequencePosition)
    {
      final int searchResult =
          Arrays.binarySearch(getChildLocalAlignmentSeparators(), matchSequencePosition);
      // An exact hit returns the array index; otherwise ~ recovers the insertion point. With inner
      // separators {10, 20}, position 15 gives -2 and ~(-2) = 1, position 5 gives 0, and position
      // 20 gives 1.
      return searchResult >= 0 ? searchResult : ~searchResult;
    }
    throw new IndexOutOfBoundsException(
        "matchSequencePosition " +
            matchSequencePosition +
            " is out of bounds [ " +
            getChildLocalAlignmentSeparator(0) +
            ".." +
            (getChildLocalAlignmentSeparator(getChildLocalAlignmentCount())) +
            "]");
  }

  @Override
  public final Set<AlignmentFlag> getFlags()
  {
    // Flags come from the children information, not from any child alignment.
    return compoundLocalAlignmentChildrenInformation.getAlignmentFlags();
  }

  @Override
  public boolean hasFlag(final AlignmentFlag flag)
  {
    return compoundLocalAlignmentChildrenInformation.hasAlignmentFlag(flag);
  }

  /**
   * For convenience.
   *
   * @return the first child alignment
   */
  private BasicLocalAlignment getFirstChildAlignment()
  {
    return getChildAlignment(0);
  }

  /**
   * For convenience.
   *
   * @return the last child alignment
   */
  private BasicLocalAlignment getLastChildAlignment()
  {
    // Uses index count - 1 without the bounds check that getChildLocalAlignment adds.
    return getChildAlignment(getChildLocalAlignmentCount() - 1);
  }

  /**
   * Returns the <code>child</code>th child alignment.
   *
   * @param child the index of the child alignment
   * @return the <code>child</code>th child alignment
   */
  private BasicLocalAlignment getChildAlignment(final int child)
  {
    // Unchecked access used by the span methods; the public getter adds the range check.
    return compoundLocalAlignmentChildrenInformation.getChildAlignment(child);
  }

  @Override
  public ScatteredLocalAlignment getRootLocalAlignment()
  {
    return parent;
  }

  /**
   * Child information
   */
  interface CompoundLocalAlignmentChildrenInformation
  {
    /**
     * Must agree with the separators: count + 1 in all, with the inner array holding the count - 1
     * between the first and last.
     */
    int getChildCount();

    BasicLocalAlignment getChildAlignment(int i);

    int getFirstChildLocalAlignmentSeparator();

    int getLastChildLocalAlignmentSeparator();

    int[] getChildLocalAlignmentSeparators();

    Set<AlignmentFlag> getAlignmentFlags();

    boolean hasAlignmentFlag(AlignmentFlag alignmentFlag);
  }
}
