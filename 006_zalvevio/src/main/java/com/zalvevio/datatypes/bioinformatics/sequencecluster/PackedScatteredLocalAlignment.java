/*
 * Represents one alignment of a match sequence that is split into an ordered run of child local
 * alignments, each confined to its own interval of the match sequence. The interval bounds are
 * kept in childSeparators, which holds only the inner boundaries; 0 and the sequence length are
 * implied, and validate enforces the layout whenever a constructor receives child and separator
 * arrays. Whole-alignment positions, offsets and span are derived on each call by scanning the
 * children. Read group index and flags are kept as a short and a byte, taken first from the
 * sequence annotations and then overwritten by some constructors. Serialization swaps the object
 * for a value holder in writeReplace and rebuilds the fields in restoreState, which accepts two
 * holder layouts.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.ScatteredLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.ScatteredLocalAlignmentImplValue2;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.EnumSet;

class PackedScatteredLocalAlignment extends AbstractMutableScatteredLocalAlignment implements Replaceable {
  private static final long serialVersionUID = 92003454148507137L;

  /**
   * Fixed per-object overhead added once in getEstimatedSizeInBytes; the children, separators and
   * sequence are measured and added there separately.
   */
  private static final int BASE_SIZE =
      89 +
          SizeEstimateable.SizeUnit.INTS.toBytes(1); // index

  /**
   * Ordered along the match sequence, so child i lies between separator i and separator i+1 as
   * returned by getChildLocalAlignmentSeparator.
   */
  protected BasicLocalAlignmentImpl[] children;
  /**
   * Inner boundaries only, non-descending, length children.length - 1; entry i is where child i
   * ends and child i+1 begins on the match sequence.
   */
  protected int[] childSeparators;
  /**
   * Always stored through shortenReadGroupIndex, and widened back to int by getReadGroupIndex.
   */
  protected short readGroupIndex;
  /**
   * Byte-packed flags for a non-paired alignment; getFlags decodes them together with the
   * sequence.
   */
  protected byte flags;

  /**
   * Separators are cloned, and children go through cloneBasicAlignments to obtain the
   * BasicLocalAlignmentImpl array the private constructor requires.
   */
  PackedScatteredLocalAlignment(BasicSequence seq, final int multiMatchCount,
                                BasicLocalAlignment[] children, int[] childSeparators) {
    this(seq, multiMatchCount,
        LocalAlignmentImplTools.cloneBasicAlignments(children), childSeparators.clone());
  }

  /**
   * Builds a fresh basic sequence through the factory, so this object does not share the source's
   * sequence instance.
   */
  PackedScatteredLocalAlignment(ScatteredLocalAlignment sla) {
    this(FactoryManager.getInstance().getSequenceFactory().createBasicSequence(sla.getBasicSequence()),
        sla.getMultiMatchCount(),
        LocalAlignmentImplTools.cloneBasicAlignments(sla),
        sla.getChildLocalAlignmentSeparators().clone());
    // These assignments run after the delegated constructor has read the annotations, so the
    // source's own read group and flags replace the annotation values.
    readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(sla.getReadGroupIndex());
    flags = LocalAlignmentImplTools.updateNonPairedByteFlagsFromAlignmentFlags(sla.getFlags(), flags);

    // index is only available on AbstractMutableScatteredLocalAlignment, so we need a cast
    if (sla instanceof AbstractMutableScatteredLocalAlignment) {
      // Other implementations expose no index, so for them the field keeps whatever the superclass
      // constructor set.
      index = ((AbstractMutableScatteredLocalAlignment) sla).index;
    }
  }

  /**
   * Used by realign: the source's sequence object is shared rather than rebuilt, and index,
   * container, read group and flags are carried over after the new children pass validation.
   */
  PackedScatteredLocalAlignment(PackedScatteredLocalAlignment source, BasicLocalAlignment[] children, int[] childSeparators) {
    this(source.sequence, source.multiMatchCount, children, childSeparators);
    index = source.index;
    container = source.container;
    readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(source.getReadGroupIndex());
    flags = source.flags;
  }

  /**
   * Validation runs after the fields are assigned, so any bad array combination ends construction
   * with an IllegalArgumentException.
   */
  private PackedScatteredLocalAlignment(BasicSequence seq, final int multiMatchCount,
                                        BasicLocalAlignmentImpl[] children, int[] childSeparators) {
    super(seq, multiMatchCount);
    this.children = children;
    this.childSeparators = childSeparators;
    validate(seq, children, childSeparators);
    extractReadgroupAndFlagsFromSequence(seq);
  }

  /**
   * Leaves children and childSeparators unset; a subclass using it must fill both before the
   * object is used.
   */
  protected PackedScatteredLocalAlignment(BasicSequence seq, final int multiMatchCount) {
    super(seq, multiMatchCount);
    extractReadgroupAndFlagsFromSequence(seq);
  }

  private void extractReadgroupAndFlagsFromSequence(BasicSequence seq) {
    readGroupIndex = LocalAlignmentImplTools.extractReadGroupIndexFromAnnotation(seq);
    flags = LocalAlignmentImplTools.updateNonPairedByteFlagsFromAlignmentFlags(
        LocalAlignmentImplTools.extractAlignmentFlagsFromAnnotations(seq), flags);
  }

  /**
   * Rules: at least one child, exactly one separator fewer than children, and child i's match
   * start and end inside [previous bound..next bound]. Example with sequence length 10 and
   * separators [4]: child 0 must fit in [0..4] and child 1 in [4..10]. Separators [6,3] fail at i
   * = 1, because the interval is [6..3].
   */
  static void validate(BasicSequence seq, BasicLocalAlignment[] children, int[] childSeparators) {
    if (children.length == 0) {
      throw new IllegalArgumentException("Cannot create empty match");
    }
    if (childSeparators.length != children.length - 1) {
      throw new IllegalArgumentException("Illegal length of separator array. Expected " + (children.length - 1) + ", was "
          + childSeparators.length);
    }
    for (int i = 0; i < children.length; i++) {
      int sepStart = i == 0 ? 0 : childSeparators[i - 1];
      int sepEnd = i == children.length - 1 ? seq.getLength() : childSeparators[i];
      if (sepEnd < sepStart) {
        throw new IllegalArgumentException("Child separators must be sorted in non-descending order, was: "
            + Arrays.toString(childSeparators));
      }
      final BasicLocalAlignment child = children[i];
      if (child.getMatchStartPosition() < sepStart
          || sepEnd < child.getMatchEndPosition()) {
        throw new IllegalArgumentException("Child local alignment " + i + " is not bounded to match sequence interval ["
            + sepStart + ".." + sepEnd + "]");
      }
    }
  }

  @Override
  protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment o) {
    // The cast assumes the caller only compares two alignments of this class.
    PackedScatteredLocalAlignment other = (PackedScatteredLocalAlignment) o;
    return Arrays.equals(childSeparators, other.childSeparators)
        && Arrays.deepEquals(children, other.children);
  }


  /**
   * Null entries remove children, and each kept child keeps the separator that followed it.
   * Example: children [a, null, c] with separators [3, 7] give [a, c] with separators [3], since c
   * is last and takes no separator.
   */
  @Override
  public MutableScatteredLocalAlignment realign(BasicLocalAlignment[] childAlignments, int[] childSeparators) {
    int nullCount = ArrayTools.countOccurrences(childAlignments, null);
    if (nullCount == 0) {
      return new PackedScatteredLocalAlignment(this, childAlignments, childSeparators);
    } else {
      BasicLocalAlignment[] newChildAlignments = new BasicLocalAlignment[childAlignments.length - nullCount];
      int[] newChildSeparators = new int[newChildAlignments.length - 1];
      int j = 0;
      for (int i = 0; i < childAlignments.length; i++) {
        if (childAlignments[i] != null) {
          newChildAlignments[j] = childAlignments[i];
          if (j < newChildSeparators.length) {  // the last kept alignment has no following separator
            newChildSeparators[j] = childSeparators[i];
          }
          j++;
        }
      }
      return new PackedScatteredLocalAlignment(this, newChildAlignments, newChildSeparators);
    }
  }


  @Override
  public PackedScatteredLocalAlignment createObject() {
    // Full copy through the ScatteredLocalAlignment constructor, including a new sequence.
    return new PackedScatteredLocalAlignment(this);
  }

  @Override
  public MutableLocalAlignment getChildLocalAlignment(int i) {
    return children[i];
  }

  @Override
  public int getChildLocalAlignmentCount() {
    return children.length;
  }

  @Override
  public int getChildLocalAlignmentSeparator(int i) {
    // Valid i runs from 0 to children.length. Example with separators [4, 8] and length 12: 0→0,
    // 1→4, 2→8, 3→12.
    return i == 0 ? 0 : (i == children.length ? sequence.getLength() : childSeparators[i - 1]);
  }

  @Override
  public int[] getChildLocalAlignmentSeparators() {
    // A copy, so callers cannot change the stored boundaries.
    return childSeparators.clone();
  }

  /**
   * A position equal to a separator belongs to the later child. With separators [4, 8]: 3→0, 4→1,
   * 8→2, and the sequence length itself maps to the last child.
   */
  public int getChildLocalAlignmentIndex(int matchSequencePosition) {
    if (matchSequencePosition < 0 || sequence.getLength() < matchSequencePosition)
      throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition
          + " is out of bounds [0.." + sequence.getLength() + "]");
    for (int i = 0; i < childSeparators.length; i++) {
      if (matchSequencePosition < childSeparators[i]) {
        return i;
      }
    }
    return children.length - 1;
  }

  @Override
  public int getMainStartPosition() {
    // Children follow match order, not main order, so the minimum over all of them is taken;
    // Integer.MAX_VALUE is only a start value, since there is at least one child.
    int lowerBound = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; i++) {
      lowerBound = Math.min(lowerBound, children[i].getMainStartPosition());
    }
    return lowerBound;
  }

  @Override
  public int getMainEndPosition() {
    int upperBound = Integer.MIN_VALUE;
    for (int i = 0; i < children.length; i++) {
      upperBound = Math.max(upperBound, children[i].getMainEndPosition());
    }
    return upperBound;
  }

  /**
   * Strict comparison keeps the earlier child when two tie on match start.
   */
  @Override
  public int getMatchStartOffset() {
    BasicLocalAlignment alignment = children[0];
    for (int i = 1; i < children.length; i++) {
      final BasicLocalAlignment currentBasicLocalAlignment = children[i];
      if (MatchStartAndEndTools.compareMatchStart(currentBasicLocalAlignment, alignment) < 0) {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchStartOffset();
  }

  @Override
  public int getMatchEndOffset() {
    BasicLocalAlignment alignment = children[0];
    for (int i = 1; i < children.length; i++) {
      final BasicLocalAlignment currentBasicLocalAlignment = children[i];
      if (MatchStartAndEndTools.compareMatchEnd(currentBasicLocalAlignment, alignment) > 0) {
        alignment = currentBasicLocalAlignment;
      }
    }
    return alignment.getMatchEndOffset();
  }

  @Override
  public int getMatchStartPosition() {
    // Relies on children being ordered along the match sequence, as validate enforces.
    return children[0].getMatchStartPosition();
  }

  @Override
  public int getMatchEndPosition() {
    return children[children.length - 1].getMatchEndPosition();
  }

  @Override
  public int getMainSpanSize() {
    int upperBound = Integer.MIN_VALUE;
    // Each child adds its main end minus the distance from its interval start to its match end;
    // the second loop subtracts the distance from interval start to match start from its main
    // start.
    for (int i = 0; i < children.length; i++) {
      final int childSeparator = i == 0 ? 0 : childSeparators[i - 1];
      upperBound = Math.max(upperBound, children[i].getMainEndPosition() + (childSeparator - children[i].getMatchEndPosition()));
    }

    int lowerBound = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; i++) {
      final int childSeparator = i == 0 ? 0 : childSeparators[i - 1];
      lowerBound = Math.min(lowerBound, children[i].getMainStartPosition() - (children[i].getMatchStartPosition() - childSeparator));
    }
    return upperBound - lowerBound;
  }

  /**
   * Transient, so it is not serialized and is rebuilt on first use after deserialization.
   */
  private transient MutableLocalAlignment unifiedView = null;

  @Override
  protected MutableLocalAlignment getSingleLocalAlignmentView() {
    if (unifiedView == null) {
      unifiedView = LocalAlignmentImplTools.unifyScatteredLocalAlignments(children, childSeparators, sequence.getLength());
    }
    return unifiedView;
  }

  @Override
  protected void reverseChildren(int mainSequenceLength, int[] globalGaps) {
    // n is the match sequence length, against which both the children and the separators are
    // mirrored.
    int n = sequence.getLength();
    ArrayTools.reverse(children);
    for (int i = 0; i < children.length; i++) {
      children[i].reverse(n, mainSequenceLength, globalGaps);
    }
    ArrayTools.reverse(childSeparators);
    // The reversed separators at index i should be in relation to the position that precedes the
    // separator, i.e. is one less than the separator itself.
    // reverseIndex(n, i) == n - (i+1)    ==>    reverseIndex(n, i-1) == n - i
    for (int i = 0; i < childSeparators.length; i++) {
      // Example with n = 10: separators [2, 5] become [5, 2] after the reverse, then [5, 8], which
      // is non-descending again.
      childSeparators[i] = n - childSeparators[i];
    }
  }

  @Override
  public int getEstimatedSizeInBytes() {
    int childrenSize = 0;
    for (final BasicLocalAlignmentImpl child : children) {
      childrenSize += child.getEstimatedSizeInBytes();
    }
    // The cast requires the sequence to implement SizeEstimateable.
    return BASE_SIZE
        + childrenSize
        + SizeEstimateable.SizeUnit.INTS.toBytes(childSeparators.length)
        + ((SizeEstimateable) sequence).getEstimatedSizeInBytes();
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
  public int getReadGroupIndex() {
    return readGroupIndex;
  }

  @Override
  public void setReadGroupIndex(int readGroupIndex) {
    this.readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(readGroupIndex);
  }

  @Override
  public EnumSet<AlignmentFlag> getFlags() {
    return LocalAlignmentImplTools.getFlagsForNonPairedAlignment(sequence, flags);
  }

  //Stuff used for serialization
  PackedScatteredLocalAlignment() {
  }


  @Override
  public Object writeReplace() throws ObjectStreamException {
    ScatteredLocalAlignmentImplValue2 value = new ScatteredLocalAlignmentImplValue2();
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
    // The older holder type carries no read group or flags, so both are reset to zero; any other
    // type is cast to the second holder, and children must be BasicLocalAlignmentImpl instances or
    // the cast fails.
    if (o instanceof ScatteredLocalAlignmentImplValue) {
      ScatteredLocalAlignmentImplValue value = (ScatteredLocalAlignmentImplValue) o;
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
      ScatteredLocalAlignmentImplValue2 value = (ScatteredLocalAlignmentImplValue2) o;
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
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("PackedScatteredLocalAlignment[childSeparators =  ");
    sb.append(Arrays.toString(childSeparators));
    sb.append(", children = ");
    sb.append(Arrays.toString(children));
    sb.append("]");
    return sb.toString();
  }
}
