/*
 * Holds a paired-end alignment in which each read may be spliced, keeping both reads as one
 * combined match sequence with the left read's bases first and the right read's after them. The
 * reads are stored as one flat array of basic child alignments plus a separator array: separator i
 * is the match-sequence position where child i's segment ends and child i+1's begins. The
 * constructors place the read with the smaller main start first. They shift the second read's
 * match positions by the first read's length and insert that length as the separator between the
 * reads. Queries scan the children, and realign can collapse the pair into a single-read
 * alignment.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue2;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * A built-in assembler match describing a paired-end read match where each one match is a spliced match.
 * @see {@link PackedPairedEndLocalAlignment} {@link PackedSplicedLocalAlignment}
 */
final class PackedPairedEndSplicedLocalAlignment extends AbstractPairedLocalAlignment implements PairedEndSplicedLocalAlignment, SizeEstimateable, Replaceable, ClcObjectPlaceHolder {

  /**
   * Fixed per-object byte estimate plus three ints, used as the base of getEstimatedSizeInBytes.
   */
  private static final int BASE_SIZE = 136 + SizeUnit.INTS.toBytes(3);
  /**
   * Children are ordered by match position; children of the first read come before children of the
   * second read.
   */
  private BasicLocalAlignmentImpl[] children;
  /**
   * Always one shorter than children, as validate enforces; the separator equal to the left
   * sequence length marks the boundary between the two reads.
   */
  private int[] childSeparators;

  PackedPairedEndSplicedLocalAlignment(int multiMatchCount, BasicSequence sequenceA, BasicLocalAlignment[] alignmentsA, int[] separatorsA, BasicSequence sequenceB, BasicLocalAlignment[] alignmentsB, int[] separatorsB, boolean isSequenceBRead1) {
    // The last argument tells the superclass whether read B goes first, because its first child
    // starts earlier on the main sequence.
    super(sequenceA, sequenceB, multiMatchCount, alignmentsA[0].getMainStartPosition() > alignmentsB[0].getMainStartPosition());
    boolean isSwapped = alignmentsA[0].getMainStartPosition() > alignmentsB[0].getMainStartPosition();
    if (!isSwapped) {
      initAlignments(sequenceA, alignmentsA, alignmentsB);
      initSeparators(sequenceA, separatorsA, separatorsB);
    } else {
      initAlignments(sequenceB, alignmentsB, alignmentsA);
      initSeparators(sequenceB, separatorsB, separatorsA);
    }
    // The orientation flag depends on both the swap and which read is read 1; for example, an
    // unswapped pair whose B is read 1 gives true.
    boolean isReversed = isSwapped != isSequenceBRead1;
    super.swapStatus(isReversed);
    validate(sequence, children, childSeparators);
  }

  /**
   * Copies the first read's children unchanged and shifts each second-read child's match start by
   * the first read's length, so both fit in one combined match coordinate space.
   */
  private void initAlignments(BasicSequence seq1, BasicLocalAlignment[] alignments1, BasicLocalAlignment[] alignments2) {
    children = new BasicLocalAlignmentImpl[alignments1.length + alignments2.length];
    int i = 0;
    for (BasicLocalAlignment bla : alignments1) {
      children[i++] = new BasicLocalAlignmentImpl(bla, bla.getMainStartPosition(), bla.getMatchStartPosition());
    }
    for (BasicLocalAlignment bla : alignments2) {
      children[i++] = new BasicLocalAlignmentImpl(bla, bla.getMainStartPosition(), bla.getMatchStartPosition() + seq1.getLength());
    }
  }

  /**
   * Result length is separators1 + separators2 + 1, which only passes validate if each input
   * separator array is one shorter than its alignment array.
   */
  private void initSeparators(BasicSequence seq1, int[] separators1, int[] separators2) {
    childSeparators = new int[separators1.length + separators2.length + 1];
    System.arraycopy(separators1, 0, childSeparators, 0, separators1.length);
    int i = separators1.length;
    // The boundary between the two reads is the first read's length.
    childSeparators[i++] = seq1.getLength();
    for (int separator : separators2) {
      // Second-read separators are shifted by the first read's length, like its children.
      childSeparators[i++] = separator + seq1.getLength();
    }
  }

  PackedPairedEndSplicedLocalAlignment(int multiMatchCount, BasicSequence bs1, int mainStart1, boolean[] mainRes1, int matchStart1, boolean[] matchRes1, int[] gapPositions1, int[] gapSizes1, BasicSequence bs2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2, int[] gapPositions2, int[] gapSizes2) {
    // The read with the smaller main start is passed to init first; on a tie, bs1 stays first.
    super(bs1, bs2, multiMatchCount, mainStart1 > mainStart2);
    if (mainStart1 > mainStart2) {
      init(bs2, mainStart2, mainRes2, matchStart2, matchRes2, gapPositions2, gapSizes2, mainStart1, mainRes1, matchStart1, matchRes1, gapPositions1, gapSizes1);
    } else {
      init(bs1, mainStart1, mainRes1, matchStart1, matchRes1, gapPositions1, gapSizes1, mainStart2, mainRes2, matchStart2, matchRes2, gapPositions2, gapSizes2);
    }
    validate(sequence, children, childSeparators);
  }

  /**
   * Builds the children of each read from residue arrays and gap lists, giving the second read an
   * offset of bs1's length. It then joins the two separator lists around a separator equal to that
   * length.
   */
  private void init(BasicSequence bs1, int mainStart1,
                    boolean[] mainRes1, int matchStart1,
                    boolean[] matchRes1, int[] gapPositions1, int[] gapSizes1,
                    int mainStart2, boolean[] mainRes2,
                    int matchStart2, boolean[] matchRes2,
                    int[] gapPositions2, int[] gapSizes2) {
    Pair<BasicLocalAlignmentImpl[], int[]> left = PackedSplicedLocalAlignment.convertToBasicLocalAlignments(mainStart1, mainRes1, matchStart1, matchRes1, gapPositions1, gapSizes1, 0);
    Pair<BasicLocalAlignmentImpl[], int[]> right =
            PackedSplicedLocalAlignment.convertToBasicLocalAlignments(mainStart2, mainRes2, matchStart2, matchRes2, gapPositions2, gapSizes2, bs1.getLength());
    children = new BasicLocalAlignmentImpl[left.left().length + right.left().length];
    System.arraycopy(left.left(), 0, children, 0, left.left().length);
    System.arraycopy(right.left(), 0, children, left.left().length, right.left().length);
    int[] leftSeparators = left.right();
    int[] rightSeparators = right.right();
    // Sized from the total child count; this matches leftSeparators + 1 + rightSeparators only
    // when each converted read has one more child than separators.
    childSeparators = new int[children.length - 1];
    int index = 0;
    if (leftSeparators.length > 0) {
      System.arraycopy(leftSeparators, 0, childSeparators, index, leftSeparators.length);
      index += leftSeparators.length;
    }
    childSeparators[index] = bs1.getLength();
    index++;
    if (rightSeparators.length > 0) {
      System.arraycopy(rightSeparators, 0, childSeparators, index, rightSeparators.length);
    }
    validate(sequence, children, childSeparators);
  }

  PackedPairedEndSplicedLocalAlignment(PackedPairedEndSplicedLocalAlignment source, BasicLocalAlignment[] children, int[] childSeparators) {
    // Reuses the source's sequence and the split into left and right, and replaces only the
    // children and separators.
    super(source.sequence, source.multiMatchCount, source.getLeftSequenceLength(), source.getLeftSequenceNameLength(), source);
    // Children and separators are cloned, so later changes to the caller's arrays do not reach
    // this object.
    this.children = LocalAlignmentImplTools.cloneBasicAlignments(children);
    this.childSeparators = childSeparators.clone();
    validate(sequence, this.children, this.childSeparators);
    // Keeps the source's position in its container, so the new alignment can take its place.
    this.index = source.index;
    this.container = source.container;
  }

  PackedPairedEndSplicedLocalAlignment(PackedPairedEndSplicedLocalAlignment pla) {
    super(pla);
    children = LocalAlignmentImplTools.cloneBasicAlignments(pla.children);
    childSeparators = pla.childSeparators.clone();
  }

  protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment o) {
    // The cast assumes the caller has already checked that both objects are of this class.
    PackedPairedEndSplicedLocalAlignment other = ((PackedPairedEndSplicedLocalAlignment) o);
    return Arrays.equals(childSeparators, other.childSeparators)
            && Arrays.deepEquals(children, other.children);
  }

  public MutableScatteredLocalAlignment realign(BasicLocalAlignment[] childAlignments, int[] childSeparators) {
    // Enforces n children and n-1 separators before the pair or single-read case is chosen.
    if (childAlignments.length != childSeparators.length + 1) {
      throw new IllegalArgumentException("Expected n child alignments and n-1 separator, got " + childAlignments.length + " and " + childSeparators.length);
    }
    // The result stays paired only if the first child starts before the left read's length and the
    // last child starts after it, so children of both reads remain.
    if (
      childAlignments[0].getMatchStartPosition() < getLeftSequenceLength() && getLeftSequenceLength() < childAlignments[childAlignments.length - 1].getMatchStartPosition()
    ) {
      return new PackedPairedEndSplicedLocalAlignment(this, childAlignments, childSeparators);
    } else {
      // When only one read is left, the paired-end annotation is set to null and any reverse
      // annotation is removed, then re-added only if the remaining read was reversed.
      sequence.addAnnotation("assembly_paired_end_info", null);
      if (sequence.hasAnnotation("assembly_reverse")) {
        sequence.removeAnnotation("assembly_reverse");
      }
      // Only one read of the pair remains; keep its orientation
      if (getLeftSequenceLength() < childAlignments[0].getMatchStartPosition()) {
        if (ReverseTools.isRightReversed(this)) {
          sequence.addAnnotation("assembly_reverse", null);
        }
      } else if (ReverseTools.isLeftReversed(this)) {
        sequence.addAnnotation("assembly_reverse", null);
      }
      AbstractMutableScatteredLocalAlignment result;
      // One child gives a plain alignment; several children give a spliced alignment with the same
      // separators.
      if (childAlignments.length == 1) {
        result = new PackedLocalAlignment(sequence, multiMatchCount, childAlignments[0]);
      } else {
        result = new PackedSplicedLocalAlignment(sequence, multiMatchCount, childAlignments, childSeparators);
      }
      // Carries over the container slot so the result can replace this object.
      result.index = index;
      result.container = container;
      return result;
    }
  }

  public CompoundLocalAlignment getLeftLocalAlignment() {
    // Because the left length is itself a separator, the lookup returns the index of the first
    // right-read child.
    final int rightChildIndex = getChildLocalAlignmentIndex(getLeftSequenceLength());
    final BasicLocalAlignment[] subChildren = ArrayTools.getSubArray(children, 0, rightChildIndex);
    final int[] subSeparators = ArrayTools.getSubArray(childSeparators, 0, rightChildIndex - 1);
    return new CompoundLocalAlignmentFromBasicLocalAlignments(
            new CompoundLocalAlignmentFromBasicLocalAlignments.CompoundLocalAlignmentChildrenInformation() {

              public int getChildCount() { return subChildren.length; }

              public BasicLocalAlignment getChildAlignment(int index) {
                return subChildren[index];
              }

              public int[] getChildLocalAlignmentSeparators() {
                return subSeparators;
              }

              // The left read's view spans match positions 0 up to the left sequence length.
              public int getFirstChildLocalAlignmentSeparator() {
                return 0;
              }

              public int getLastChildLocalAlignmentSeparator() {
                return getLeftSequenceLength();
              }

              public EnumSet<AlignmentFlag> getAlignmentFlags() {
                return getLeftFlags();
              }

              public boolean hasAlignmentFlag(AlignmentFlag flag) {
                return hasLeftFlag(flag);
              }
            }, this
    );
  }

  public CompoundLocalAlignment getRightLocalAlignment() {
    final int rightChildIndex = getChildLocalAlignmentIndex(getLeftSequenceLength());
    final BasicLocalAlignment[] subChildren = ArrayTools.getSubArray(children, rightChildIndex, children.length);
    final int[] subSeparators = ArrayTools.getSubArray(childSeparators, rightChildIndex, childSeparators.length);
    return new CompoundLocalAlignmentFromBasicLocalAlignments(
            new CompoundLocalAlignmentFromBasicLocalAlignments.CompoundLocalAlignmentChildrenInformation() {

              public int getChildCount() { return subChildren.length; }

              public BasicLocalAlignment getChildAlignment(int index) {
                return subChildren[index];
              }

              public int[] getChildLocalAlignmentSeparators() {
                return subSeparators;
              }

              // The right read's view spans from the left sequence length to the end of the
              // combined sequence.
              public int getFirstChildLocalAlignmentSeparator() {
                return getLeftSequenceLength();
              }

              public int getLastChildLocalAlignmentSeparator() {
                return getBasicSequence().getLength();
              }

              public EnumSet<AlignmentFlag> getAlignmentFlags() {
                return getRightFlags();
              }

              public boolean hasAlignmentFlag(AlignmentFlag flag) {
                return hasRightFlag(flag);
              }
            }, this
    );
  }

  public int getChildLocalAlignmentCount() {
    return children.length;
  }

  public MutableLocalAlignment getChildLocalAlignment(int index) {
    return children[index];
  }

  /**
   * Returns the start boundary of child index. With three children, separators [50,100] and length
   * 150, indices 0, 1, 2 and 3 give 0, 50, 100 and 150.
   */
  public int getChildLocalAlignmentSeparator(int index) {
    return index == 0 ? 0 : index == children.length ? sequence.getLength() : childSeparators[index - 1];
  }

  public int[] getChildLocalAlignmentSeparators() {
    // A copy is returned, so callers cannot change the internal separators.
    return childSeparators.clone();
  }

  /**
   * Position equal to the sequence length is accepted. With separators [50,100], position 49 maps
   * to child 0, 50 to child 1, and 100 and above to child 2; a position on a separator belongs to
   * the following child.
   */
  public int getChildLocalAlignmentIndex(int matchSequencePosition) {
    if (matchSequencePosition < 0 || sequence.getLength() < matchSequencePosition) {
      throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition + " is out of bounds [0.." + sequence.getLength() + "]");
    }
    for (int i = 0; i < childSeparators.length; ++i) {
      if (matchSequencePosition < childSeparators[i]) {
        return i;
      }
    }
    // Positions at or past the last separator belong to the last child.
    return children.length - 1;
  }


  /**
   * Transient lazy cache; after deserialization it starts as null and is rebuilt on first use.
   */
  private transient MutableLocalAlignment unifiedView = null;
  protected MutableLocalAlignment getSingleLocalAlignmentView() {
    if (unifiedView == null) {
      // Merges all children into one alignment over the full combined match sequence.
      unifiedView = LocalAlignmentImplTools.unifyScatteredLocalAlignments(children, childSeparators, sequence.getLength());
    }
    return unifiedView;
  }

  public PackedPairedEndSplicedLocalAlignment createObject() {
    return new PackedPairedEndSplicedLocalAlignment(this);
  }

  @Override
  public int setMatchStartPosition(int startPos) {
    throw new UnsupportedOperationException("not implemented yet");
  }

  @Override
  public void replacePositions(int startPos, int endPos, boolean[] newMainResidues, boolean[] newMatchResidues) {
    throw new UnsupportedOperationException("not implemented yet");
  }

  @Override
  protected void reverseChildren(int mainSequenceLength, int[] globalGaps) {
    // n is the length of the combined sequence; every child and separator is mirrored against it.
    int n = this.sequence.getLength();
    // The array order is reversed before mirroring, so children stay in ascending match order.
    ArrayTools.reverse(children);
    for (int i = 0; i < children.length; ++i) {
      children[i].reverse(n, mainSequenceLength, globalGaps);
    }
    ArrayTools.reverse(childSeparators);
    // Mirrors each separator. For n=200, [30,100,150] is reversed to [150,100,30] and becomes
    // [50,100,170], still ascending.
    for (int i = 0; i < childSeparators.length; ++i) {
      childSeparators[i] = n - childSeparators[i];
    }
    super.reverse();
  }

  public int getMainStartPosition() {
    // The minimum over all children, because the reads' children need not be ordered on the main
    // sequence.
    int lowerBound = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; ++i) {
      lowerBound = Math.min(lowerBound, children[i].getMainStartPosition());
    }
    return lowerBound;
  }

  public int getMainEndPosition() {
    int upperBound = Integer.MIN_VALUE;
    for (int i = 0; i < children.length; ++i) {
      upperBound = Math.max(upperBound, children[i].getMainEndPosition());
    }
    return upperBound;
  }

  public int getMatchStartOffset() {
    // Picks the child whose match start compares lowest; on a tie the earlier child is kept.
    BasicLocalAlignment alignment = children[0];
    for (int i = 1; i < children.length; ++i) {
      BasicLocalAlignment currentBasicLocalAlignment = children[i];
      if (MatchStartAndEndTools.compareMatchStart(currentBasicLocalAlignment, alignment) < 0) {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchStartOffset();
  }

  public int getMatchEndOffset() {
    // Picks the child whose match end compares highest; on a tie the earlier child is kept.
    BasicLocalAlignment alignment = children[0];
    for (int i = 1; i < children.length; ++i) {
      BasicLocalAlignment currentBasicLocalAlignment = children[i];
      if (MatchStartAndEndTools.compareMatchEnd(currentBasicLocalAlignment, alignment) > 0) {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchEndOffset();
  }

  public int getMatchStartPosition() {
    // The children are in match order, so the first child has the lowest match start.
    return children[0].getMatchStartPosition();
  }

  public int getMatchEndPosition() {
    return children[children.length - 1].getMatchEndPosition();
  }

  public int getMainSpanSize() {
    int upperBound = Integer.MIN_VALUE;
    for (int i = 0; i < children.length; ++i) {
      // Each child is measured against its segment's start boundary: 0 for the first child,
      // otherwise the preceding separator.
      int childSeparator = i == 0 ? 0 : childSeparators[i - 1];
      upperBound = Math.max(upperBound, children[i].getMainEndPosition() + (childSeparator - children[i].getMatchEndPosition()));
    }
    int lowerBound = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; ++i) {
      int childSeparator = i == 0 ? 0 : childSeparators[i - 1];
      // Projects each segment's start onto the main sequence. A child at main 1000 and match 5, in
      // a segment starting at 0, gives 995.
      lowerBound = Math.min(lowerBound, children[i].getMainStartPosition() - (children[i].getMatchStartPosition() - childSeparator));
    }
    return upperBound - lowerBound;
  }

  /** @return same as {@link #getMainSpanSize}. */
  public int getDistance() {
    return getMainSpanSize();
  }

  public int getEstimatedSizeInBytes() {
    // Adds each child's estimate, four bytes per separator and the sequence's own estimate; the
    // cast requires the sequence to be SizeEstimateable.
    int childrenSize = 0;
    for (BasicLocalAlignmentImpl child : children) {
      childrenSize += child.getEstimatedSizeInBytes();
    }
    return BASE_SIZE
            + childrenSize
            + SizeUnit.INTS.toBytes(childSeparators.length)
            + ((SizeEstimateable) sequence).getEstimatedSizeInBytes();
  }

  public DoubleInt getMainVoid(boolean includeEnds) {
    // firstRightChild - 1 is the last left-read child; the right read is represented by its first
    // child only.
    final int firstRightChild = getChildLocalAlignmentIndex(getLeftSequenceLength());
    int leftStart = getMainStartPosition();
    int leftEnd = getChildLocalAlignment(firstRightChild - 1).getMainEndPosition();
    int rightStart = getChildLocalAlignment(firstRightChild).getMainStartPosition();
    int rightEnd = getChildLocalAlignment(firstRightChild).getMainEndPosition();
    // With includeEnds, each bound is extended on the main sequence by the read bases that lie
    // outside the alignment next to it.
    if (includeEnds) {
      leftStart -= getMatchStartPosition();
      leftEnd += getLeftSequenceLength() - getChildLocalAlignment(firstRightChild - 1).getMatchEndPosition();
      rightStart -= getChildLocalAlignment(firstRightChild).getMatchStartPosition();
      rightEnd += sequence.getLength() - getMatchEndPosition();
    }
    // Returns the uncovered main interval between the reads, in either order, or null when their
    // extents touch or overlap.
    if (leftEnd < rightStart) {
      return new DoubleInt(leftEnd, rightStart);
    } else if (rightEnd < leftStart) {
      return new DoubleInt(rightEnd, leftStart);
    } else {
      return null;
    }
  }

  @Override
  public int getStep() {
    return 1;
  }

  private static void validate(BasicSequence sequence, BasicLocalAlignment[] children, int[] childSeparators) {
    // Rejects an empty child array, a separator count other than children-1, separators that are
    // out of order, and any child whose match range lies outside its segment.
    if (children.length == 0) {
      throw new IllegalArgumentException("Cannot create empty match");
    }
    if (childSeparators.length != children.length - 1) {
      throw new IllegalArgumentException("Illegal length of separator array. Expected " + (children.length - 1) + ", was " + childSeparators.length);
    }
    for (int i = 0; i < children.length; ++i) {
      int sepStart = i == 0 ? 0 : childSeparators[i - 1];
      // The last segment ends at the sequence length, so the final separator cannot exceed it.
      int sepEnd = i == children.length - 1 ? sequence.getLength() : childSeparators[i];
      if (sepEnd < sepStart) {
        throw new IllegalArgumentException("Child separators must be sorted in non-descending order, was: " + Arrays.toString(childSeparators));
      }
      BasicLocalAlignment child = children[i];
      if (child.getMatchStartPosition() < sepStart || sepEnd < (child.getMatchEndPosition())) {
        throw new IllegalArgumentException("Child local alignment " + i + " is not bounded to match sequence interval [" + sepStart + ".." + sepEnd + "]");
      }
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("PackedPairedEndSplicedLocalAlignment[");
    sb.append("seq lengths=");
    sb.append(getLeftSequenceLength());
    sb.append("/");
    sb.append(getRightSequenceLength());
    sb.append(", multimatch count=");
    sb.append(multiMatchCount);
    sb.append(", number of children=");
    sb.append(children.length);
    return sb.toString();
  }


  /**
   * No-argument constructor; the fields are filled in later by restoreState.
   */
  PackedPairedEndSplicedLocalAlignment() {}

  public Object writeReplace() throws ObjectStreamException {
    // Serializes through the newer value form, which also carries read group and flags; the arrays
    // are assigned to the value, not copied.
    PackedPairedEndSplicedLocalAlignmentImplValue2 peslav = new PackedPairedEndSplicedLocalAlignmentImplValue2();
    peslav.sequence = sequence;
    peslav.children = children;
    peslav.childSeparators = childSeparators;
    peslav.multiMatchCount = multiMatchCount;
    peslav.leftSequenceLength = getLeftSequenceLength();
    peslav.leftSequenceNameLength = getLeftSequenceNameLength();
    peslav.readGroupIndex = readGroupIndex;
    peslav.flags = flags;
    return peslav;
  }

  public void restoreState(Object value) {
    super.restoreState(value);
    // The older value form has no read group or flags, so both are reset to 0.
    if (value instanceof PackedPairedEndSplicedLocalAlignmentImplValue) {
      PackedPairedEndSplicedLocalAlignmentImplValue plav = (PackedPairedEndSplicedLocalAlignmentImplValue) value;
      children = new BasicLocalAlignmentImpl[plav.children.length];
      for (int i = 0; i < plav.children.length; ++i) {
        // Each stored child is cast back to the concrete child type that this class keeps.
        children[i] = (BasicLocalAlignmentImpl) plav.children[i];
      }
      childSeparators = plav.childSeparators;
      multiMatchCount = plav.multiMatchCount;
      readGroupIndex = 0;
      flags = 0;
    } else {
      PackedPairedEndSplicedLocalAlignmentImplValue2 plav = (PackedPairedEndSplicedLocalAlignmentImplValue2) value;
      children = new BasicLocalAlignmentImpl[plav.children.length];
      for (int i = 0; i < plav.children.length; ++i) {
        children[i] = (BasicLocalAlignmentImpl) plav.children[i];
      }
      childSeparators = plav.childSeparators;
      multiMatchCount = plav.multiMatchCount;
      // The stored read group index is passed through shortenReadGroupIndex before it is assigned.
      readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(plav.readGroupIndex);
      flags = plav.flags;
    }
  }
  
  /** @return the index of the child local alignment associated with the left sequence of this paired alignment. This will always be 0. */
  @Override
  public int getLeftAlignmentIndex() {
    return 0;
  }

  /** @return the index of the child local alignment associated with the right sequence of this paired alignment */
  @Override
  public int getRightAlignmentIndex() {
    // The left length is a separator, so the lookup returns the first child of the right read.
    return getChildLocalAlignmentIndex(getLeftSequenceLength());
  }
}
