/*
 * Builds a scattered alignment from one gapped alignment by cutting its residue columns at given
 * main-sequence gap positions, so each child is a gap-free piece and the next piece starts after
 * the gap's size. convertToBasicLocalAlignments does the cutting and returns children with
 * match-sequence separators; the other constructors copy or validate child arrays as the parent
 * class does. Main start and end are read from the first and last child instead of scanning all of
 * them. Serialization mirrors the parent but uses its own two value holder types.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue2;

import java.io.ObjectStreamException;

final class PackedSplicedLocalAlignment extends PackedScatteredLocalAlignment implements SplicedLocalAlignment {


  PackedSplicedLocalAlignment() {
  }

  /**
   * Rejects alignments whose first or last column has no main residue, and rejects empty or
   * unequal gap arrays before cutting with a read offset of 0.
   */
  PackedSplicedLocalAlignment(BasicSequence seq, int multiMatchCount,
                              int mainStart, boolean[] mainRes,
                              int matchStart, boolean[] matchRes,
                              int[] gapPositions, int[] gapSizes) {
    super(seq, multiMatchCount);
    if (!mainRes[0] || !mainRes[mainRes.length - 1]) {
      throw new IllegalArgumentException("Match should not start or end with gaps in the main sequence : ("
          + mainRes[0] + ", " + mainRes[mainRes.length - 1] + ")");
    }
    if (gapPositions == null || gapPositions.length == 0 || gapSizes == null || gapSizes.length == 0) {
      throw new IllegalArgumentException("Gapsize and gaplength should not be empty");
    }
    if (gapPositions.length != gapSizes.length) {
      throw new IllegalArgumentException("Gapsize and gaplength should have same size.");
    }

    Pair<BasicLocalAlignmentImpl[], int[]> p =
        convertToBasicLocalAlignments(mainStart, mainRes, matchStart, matchRes, gapPositions, gapSizes, 0);
    // Reached when every segment between gaps had no columns, since convertToBasicLocalAlignments
    // drops empty segments.
    if (p.left().length == 0) {
      throw new IllegalArgumentException("Empty match is not allowed");
    }
    children = p.left();
    childSeparators = p.right();
  }

  PackedSplicedLocalAlignment(PackedSplicedLocalAlignment sla) {
    super(FactoryManager.getInstance().getSequenceFactory().createBasicSequence(sla.getBasicSequence()),
        sla.getMultiMatchCount());
    // Children are rebuilt one at a time, and separators are read through
    // getChildLocalAlignmentSeparator(i + 1) to skip the implied 0.
    children = new BasicLocalAlignmentImpl[sla.getChildLocalAlignmentCount()];
    childSeparators = new int[children.length - 1];
    for (int i = 0; i < children.length; i++) {
      children[i] = new BasicLocalAlignmentImpl(sla.getChildLocalAlignment(i));
    }
    for (int i = 0; i < childSeparators.length; i++) {
      childSeparators[i] = sla.getChildLocalAlignmentSeparator(i + 1);
    }
    this.readGroupIndex = sla.readGroupIndex;
    this.flags = sla.flags;
    this.index = sla.index;
  }

  PackedSplicedLocalAlignment(BasicSequence seq, final int multiMatchCount,
                              BasicLocalAlignment[] children, int[] childSeparators) {
    super(seq, multiMatchCount, children, childSeparators);
  }

  PackedSplicedLocalAlignment(PackedSplicedLocalAlignment source, BasicLocalAlignment[] children, int[] childSeparators) {
    // The parent's validating constructor is bypassed here, so validate is called directly after
    // cloning.
    super(source.sequence, source.multiMatchCount);
    this.children = LocalAlignmentImplTools.cloneBasicAlignments(children);
    this.childSeparators = childSeparators.clone();
    validate(sequence, this.children, this.childSeparators);
    container = source.container;
    readGroupIndex = source.readGroupIndex;
    flags = source.flags;
    index = source.index;
  }

  @Override
  public MutableScatteredLocalAlignment realign(
      BasicLocalAlignment[] children,
      int[] childSeparators) {
    // Passes the arrays on as given, so the result is again a spliced alignment sharing this one's
    // sequence, container, flags and index.
    return new PackedSplicedLocalAlignment(this, children, childSeparators);
  }

  /**
   * @return the end position of the last local alignment in the main sequence.
   */
  @Override
  public int getMainEndPosition() {
    // Assumes the last child in match order also ends last on the main sequence.
    return children[children.length - 1].getMainEndPosition();
  }

  /**
   * @return the start position of the first local alignment in the main sequence.
   */
  @Override
  public int getMainStartPosition() {
    return children[0].getMainStartPosition();
  }


  @Override
  public java.lang.Object writeReplace()
      throws ObjectStreamException {
    // Same fields as the parent's holder, but in the spliced holder type so restoreState can tell
    // the two apart.
    PackedSplicedLocalAlignmentImplValue2 value = new PackedSplicedLocalAlignmentImplValue2();
    value.children = children;
    value.childSeparators = childSeparators;
    value.sequence = sequence;
    value.multiMatchCount = multiMatchCount;
    value.readGroupIndex = readGroupIndex;
    value.flags = flags;
    return value;
  }

  @Override
  public void restoreState(Object o) {
    // The older holder has no read group or flags, so both become zero.
    if (o instanceof PackedSplicedLocalAlignmentImplValue) {
      final PackedSplicedLocalAlignmentImplValue value = (PackedSplicedLocalAlignmentImplValue) o;
      children = new BasicLocalAlignmentImpl[value.children.length];
      for (int i = 0; i < value.children.length; i++) {
        children[i] = (BasicLocalAlignmentImpl) value.children[i];
      }
      childSeparators = value.childSeparators;
      sequence = (BasicSequence) value.sequence;
      multiMatchCount = value.multiMatchCount;
      readGroupIndex = 0;
      flags = 0;
    } else {
      final PackedSplicedLocalAlignmentImplValue2 value = (PackedSplicedLocalAlignmentImplValue2) o;
      children = new BasicLocalAlignmentImpl[value.children.length];
      for (int i = 0; i < value.children.length; i++) {
        children[i] = (BasicLocalAlignmentImpl) value.children[i];
      }
      childSeparators = value.childSeparators;
      sequence = (BasicSequence) value.sequence;
      multiMatchCount = value.multiMatchCount;
      readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(value.readGroupIndex);
      flags = value.flags;
    }
  }


  @Override
  public PackedSplicedLocalAlignment createObject() {
    return new PackedSplicedLocalAlignment(this);
  }

  @Override
  public int getEstimatedSizeInBytes() {
    // Adds nothing to the parent's estimate.
    return super.getEstimatedSizeInBytes();
  }


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("PackedSplicedLocalAlignment[");
    sb.append("sequence=").append(sequence.getString());
    sb.append(", multimatch count=").append(multiMatchCount);
    sb.append(", number of children=").append(children.length);
    return sb.toString();
  }

  /**
   * Walks the residue columns once, gap by gap, with a final pass after the last gap. For each
   * segment it advances through columns until the main position reaches the gap position, and
   * counts match residues to get the match position after the segment. It then creates a child
   * from that column slice. Example: mainStart 10, six columns all residues, matchStart 0, gap at
   * 13 of size 100 gives children at main 10..12 and 113..115, with separator 3.
   */
  static Pair<BasicLocalAlignmentImpl[], int[]> convertToBasicLocalAlignments(int mainStart,
                                                                              boolean[] mainRes,
                                                                              int matchStart,
                                                                              boolean[] matchRes,
                                                                              int[] gapPositions,
                                                                              int[] gapSizes,
                                                                              int readOffset) {
    if (gapPositions == null || gapPositions.length == 0) {
      // Without gaps the whole alignment is a single child
      return Pair.of(new BasicLocalAlignmentImpl[]{new BasicLocalAlignmentImpl(mainStart, mainRes,
          matchStart + readOffset, matchRes)}, new int[0]);
    }
    BasicLocalAlignmentImpl[] children = new BasicLocalAlignmentImpl[gapPositions.length + 1];
    int[] childSeparators = new int[gapPositions.length];
    // A negative main start is clamped to 0 for the first child.
    int mainStartChild = mainStart < 0 ? 0 : mainStart;
    int matchStartChild = matchStart;
    int residueStart = 0;
    int index = 0;
    int sequenceLength = 0;
    int prevSequenceLength = 0;

    int n = gapPositions.length;
    for (int i = 0; i <= n; i++) {
      // The sentinel position makes the final pass take every remaining column.
      final int gapPosition = i < n ? gapPositions[i] : Integer.MAX_VALUE;
      final int gapSize = i < n ? gapSizes[i] : 0;
      if (gapSize < 0) {
        throw new IllegalArgumentException("Gapsize cannot be negative.");
      }
      int residueEnd = residueStart;
      //Looking for nth residue = gapPos-position
      for (int mainEndChild = mainStartChild; mainEndChild < gapPosition && residueEnd < mainRes.length; residueEnd++) {
        if (mainRes[residueEnd]) {
          mainEndChild++;
        }
      }
      //Calculating matchEnd - matchStart
      prevSequenceLength = sequenceLength;
      for (int r = residueStart; r < residueEnd; r++) {
        if (matchRes[r]) {
          sequenceLength++;
        }
      }
      // matchStartChild is non-zero only in the first pass, so sequenceLength becomes the absolute
      // match position after this segment: 3 in the example.
      sequenceLength += matchStartChild;
      //creating local alignment
      int len = residueEnd - residueStart;
      // Empty segments, such as two gaps with nothing between them, create no child and leave a
      // slot to trim later.
      if (len > 0) {
        boolean[] mainResChild = new boolean[len];
        boolean[] matchResChild = new boolean[len];
        System.arraycopy(mainRes, residueStart, mainResChild, 0, len);
        System.arraycopy(matchRes, residueStart, matchResChild, 0, len);
        BasicLocalAlignmentImpl child =
            new BasicLocalAlignmentImpl(mainStartChild,
                mainResChild,
                matchStartChild + prevSequenceLength + readOffset,
                matchResChild);
        children[index] = child;
        if (index > 0) {
          // The separator is the match position where this child begins: prevSequenceLength 3 for
          // the second child in the example.
          childSeparators[index - 1] = prevSequenceLength + readOffset;
        }
        index++;
      }
      //Updating for next iteration
      mainStartChild = gapPosition + gapSize;
      matchStartChild = 0;
      residueStart = residueEnd;
    }
    //Handle wrong input
    if (index < children.length) {
      BasicLocalAlignmentImpl[] tmp1 = new BasicLocalAlignmentImpl[index];
      System.arraycopy(children, 0, tmp1, 0, index);
      children = tmp1;
      int[] tmp2 = new int[index - 1];
      if (index > 1) {
        System.arraycopy(childSeparators, 0, tmp2, 0, index - 1);
        childSeparators = tmp2;
      } else {
        childSeparators = new int[0]; // One child has no separators
      }
    }
    // Guards the children/separator length rule that validate and the accessors depend on.
    if (!(children.length == childSeparators.length + 1)) {
      throw new IllegalStateException();
    }
    return Pair.of(children, childSeparators);
  }
}
