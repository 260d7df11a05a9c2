/*
 * Rebuilds a scattered local alignment around a new set of child alignments, keeping its
 * container, index, read group and multi-match count. Paired alignments are split at the left
 * sequence length: children wholly on one side become an ordinary alignment over that side's
 * sequence, and children on both sides become a paired-end alignment. Child match starts on the
 * right side are rebased by subtracting the left sequence length. Each new sequence is copied from
 * the original with its conversion flags carried over as annotations, inside a no-undo block.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

import java.util.Arrays;

class LocalAlignmentRebuilder {

  static MutableScatteredLocalAlignment replaceChildAlignments(MutableScatteredLocalAlignment alignment, BasicLocalAlignment[] childAlignments) {
    // A compound child may wrap at most one child alignment; one with two or more is rejected
    // before anything is built.
    if (Arrays.stream(childAlignments).anyMatch(c -> c instanceof CompoundLocalAlignment && ((CompoundLocalAlignment) c).getChildLocalAlignmentCount() > 1)) {
      throw new IllegalArgumentException("childAlignments must not be CompoundLocalAlignments with multiple child alignments of their own.");
    }

    final boolean paired = alignment instanceof AbstractPairedLocalAlignment;
    final MutableScatteredLocalAlignment newAlignment;
    // Shortcut for one child of an unpaired alignment: no match end positions are needed, so it
    // returns at once after copying the container, index and read group.
    if (!paired && childAlignments.length == 1) {
      final BasicSequence sequence = createSequenceFor(alignment, false);
      newAlignment = new PackedLocalAlignment(sequence, alignment.getMultiMatchCount(), childAlignments[0]);
      newAlignment.setContainerObject(alignment.getContainerObject(), false);
      newAlignment.setIndex(alignment.getIndex());
      newAlignment.setReadGroupIndex(alignment.getReadGroupIndex());
      return newAlignment;
    }

    if (paired) {
      AbstractPairedLocalAlignment pairedAlignment = (AbstractPairedLocalAlignment) alignment;

      int leftSequenceLength = pairedAlignment.getLeftSequenceLength();
      // Both sides are present only if the first child starts before the border and the last
      // starts at or after it. For example, with left length 100 and starts 0, 40 and 120, this is
      // false; with starts 120 and 150 it is true.
      boolean singleSide = !(childAlignments[0].getMatchStartPosition() < leftSequenceLength &&
          leftSequenceLength <= childAlignments[childAlignments.length - 1].getMatchStartPosition());

      /*
        if the new local alignment is completely left or completely right of the border between the paired end and their shared child alignment,
        build a normal Local alignment to represent just the left or the right side with no paired end flags.
      */
      if (singleSide) {
        newAlignment = buildPairedAlignment(pairedAlignment, childAlignments);
      } else {
        /*
          both sides actually have alignments, so we actually need a paired-end alignment,
          but we also need to handle whether one or both sides are spliced when converting childmatch end positions into match end positions.
         */
        int splitIndex = 0;
        // Left children are the leading ones whose match end does not pass the border. For
        // example, with left length 100 and ends 30, 90 and 150, splitIndex becomes 2.
        for (BasicLocalAlignment childAlignment : childAlignments) {
          if (getMatchEnd(childAlignment) > leftSequenceLength) {
            break;
          }
          splitIndex++;
        }
        BasicLocalAlignment[] leftAlignments = ArrayTools.getSubArray(childAlignments, 0, splitIndex);
        int[] leftMatchEndPositions = getMatchEndPositions(leftAlignments);
        BasicLocalAlignment[] rightAlignments = ArrayTools.getSubArray(childAlignments, splitIndex, childAlignments.length);
        int[] rightlMatchEndPositions = getMatchEndPositions(rightAlignments);
        // Whichever side maps earlier on the main sequence becomes the raw (first) side, so the
        // two branches below swap sequences, children and end positions, and invert the
        // FIRST_SEGMENT test.
        boolean reverseRead1IsRight = leftAlignments[0].getMainStartPosition() > rightAlignments[0].getMainStartPosition();



        final BasicLocalAlignment[] leftChildAlignments;
        final BasicLocalAlignment[] rightChildAlignments;
        final BasicSequence rawSequence;
        final BasicSequence reverseSequence;
        final boolean paired1IsReversed;
        final int[] rawMatchEndPositions;
        final int[] reverseMatchEndPositions;

        if (!reverseRead1IsRight) {
          leftChildAlignments = leftAlignments;
          rightChildAlignments = shiftAlignments(rightAlignments, leftSequenceLength);
          rawSequence = createSequenceFor(pairedAlignment, false);
          reverseSequence = createSequenceFor(pairedAlignment, true);
          rawMatchEndPositions = leftMatchEndPositions;
          reverseMatchEndPositions = shiftPositions(rightlMatchEndPositions, leftSequenceLength);
          paired1IsReversed = pairedAlignment.hasRightFlag(AlignmentFlag.FIRST_SEGMENT);
        } else {
          leftChildAlignments = shiftAlignments(rightAlignments, leftSequenceLength);
          rightChildAlignments = leftAlignments;
          rawSequence = createSequenceFor(pairedAlignment, true);
          reverseSequence = createSequenceFor(pairedAlignment, false);
          rawMatchEndPositions = shiftPositions(rightlMatchEndPositions, leftSequenceLength);
          reverseMatchEndPositions = leftMatchEndPositions;
          paired1IsReversed = !pairedAlignment.hasRightFlag(AlignmentFlag.FIRST_SEGMENT);
        }
        // One child on each side gives the unspliced paired-end form; more on either side needs
        // the spliced form with end positions.
        if (leftChildAlignments.length == 1 && rightChildAlignments.length == 1) {
          newAlignment = new PackedPairedEndLocalAlignment(alignment.getMultiMatchCount(),
            rawSequence, leftChildAlignments[0], reverseSequence, rightChildAlignments[0], paired1IsReversed);
        } else {
          newAlignment = new PackedPairedEndSplicedLocalAlignment(alignment.getMultiMatchCount(),
            rawSequence, leftChildAlignments, rawMatchEndPositions, reverseSequence, rightChildAlignments, reverseMatchEndPositions, paired1IsReversed);
        }
      }
    } else {
      final int[] childMatchEndPositions = getMatchEndPositions(childAlignments);
      BasicSequence sequence = createSequenceFor(alignment, false);

      // Keeps the spliced type of the original; any other unpaired alignment becomes scattered.
      if (alignment instanceof PackedSplicedLocalAlignment) {
        newAlignment = new PackedSplicedLocalAlignment(sequence, alignment.getMultiMatchCount(), childAlignments, childMatchEndPositions);
      } else {
        newAlignment = new PackedScatteredLocalAlignment(sequence, alignment.getMultiMatchCount(), childAlignments, childMatchEndPositions);
      }
    }
    // The shortcut branch above repeats these three copies before its early return.
    newAlignment.setContainerObject(alignment.getContainerObject(), false);
    newAlignment.setIndex(alignment.getIndex());
    newAlignment.setReadGroupIndex(alignment.getReadGroupIndex());
    return newAlignment;
  }

  /**
   * Subtracts the left sequence length from each stored end so right-side ends count from the
   * start of the right sequence.
   */
  private static int[] shiftPositions(int[] matchEndPositions, int shiftAmount) {
    return Arrays.stream(matchEndPositions).map(i -> i - shiftAmount).toArray();
  }

  /*
    Create a local alignment not marked as paired-end alignment, to represent either the left or the right of the two paired-end sides
   */
  private static MutableScatteredLocalAlignment buildPairedAlignment(AbstractPairedLocalAlignment pairedAlignment, BasicLocalAlignment[] childAlignments) {
    BasicSequence sequence;
    pairedAlignment.getBasicSequence();
    // Only the first child is tested, because the caller has already ruled out children on both
    // sides.
    boolean rightSide = pairedAlignment.getLeftSequenceLength() <= childAlignments[0].getMatchStartPosition();
    sequence = createSequenceFor(pairedAlignment, rightSide);
    // Marks the sequence with the paired-end info annotation, which has no value.
    sequence.addAnnotation("assembly_paired_end_info", null);


    /*
      if we are working with the right side, the childAlignments need to be updated to reference the right sequence as if was a normal sequence with index 0 at the beginning,
      not continuing the indexes from the left sequence
     */
    if (rightSide) {
      BasicLocalAlignment[] newChildAlignments = new BasicLocalAlignment[childAlignments.length];
      for (int i = 0; i < childAlignments.length; i++) {
        // Example: with left length 100, a child starting at 120 is rebased to 20, and its main
        // start is kept.
        newChildAlignments[i] = new BasicLocalAlignmentImpl(childAlignments[i], childAlignments[i].getMainStartPosition(), childAlignments[i].getMatchStartPosition() - pairedAlignment.getLeftSequenceLength());
      }
      childAlignments = newChildAlignments;
    }


    AbstractMutableScatteredLocalAlignment alignment;

    // The caller's unpaired single-child shortcut does not apply here, so this method makes its
    // own choice between the packed and spliced forms.
    if (childAlignments.length == 1) {
      alignment = new PackedLocalAlignment(sequence, pairedAlignment.getMultiMatchCount(), childAlignments[0]);
    } else {
      int[] childMatchEndPositions = getMatchEndPositions(childAlignments);
      alignment = new PackedSplicedLocalAlignment(sequence, pairedAlignment.getMultiMatchCount(), childAlignments, childMatchEndPositions);
    }
    return alignment;
  }

  /**
   * Returns a new child with the same main start and the match start moved back by shiftAmount;
   * the input is not changed.
   */
  static BasicLocalAlignment shiftAlignment(BasicLocalAlignment l, int shiftAmount) {
    return new BasicLocalAlignmentImpl(l, l.getMainStartPosition(), l.getMatchStartPosition() - shiftAmount);
  }

  static BasicLocalAlignment[] shiftAlignments(BasicLocalAlignment[] la, int shiftAmount) {
    BasicLocalAlignment[] shifted = new BasicLocalAlignment[la.length];
    for (int i = 0; i < la.length; i++) {
      shifted[i] = shiftAlignment(la[i], shiftAmount);
    }
    return shifted;
  }

  /**
   * Returns one entry fewer than there are children: the ends of all but the last child. For
   * example, ends 30, 90 and 150 give [30, 90], and a single child gives an empty array. At least
   * one child is needed, or the array size is negative.
   */
  private static int[] getMatchEndPositions(BasicLocalAlignment[] childAlignments) {
    int[] matchEndPositions = new int[childAlignments.length - 1];

    for (int i = 0; i < childAlignments.length - 1; i++) {
      matchEndPositions[i] = getMatchEnd(childAlignments[i]);
    }

    return matchEndPositions;
  }

  /**
   * All match end lookups in this class go through this method.
   */
  private static int getMatchEnd(BasicLocalAlignment childAlignment) {
    return childAlignment.getMatchEndPosition();
  }


  /**
   * The reverseComplement flag picks the right sequence and the right-side flags when true. It
   * does not transform the bases here.
   */
  private static BasicSequence createSequenceFor(MutableScatteredLocalAlignment alignment, boolean reverseComplement) {

    final BasicSequence seq = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(selectSequence(alignment, reverseComplement));
    AlignmentTools2.startNoUndo(seq);
    // For paired alignments, each side carries its own conversion flags, so only the chosen side's
    // READ_CONVERSION and REFERENCE_CONVERSION flags become annotations.
    if (alignment instanceof AbstractPairedLocalAlignment) {
      AbstractPairedLocalAlignment pa = (AbstractPairedLocalAlignment) alignment;
      if (reverseComplement) {
        if (pa.hasRightFlag(AlignmentFlag.READ_CONVERSION))
          seq.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
        if (pa.hasRightFlag(AlignmentFlag.REFERENCE_CONVERSION))
          seq.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
      } else {
        if (pa.hasLeftFlag(AlignmentFlag.READ_CONVERSION))
          seq.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
        if (pa.hasLeftFlag(AlignmentFlag.REFERENCE_CONVERSION))
          seq.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
      }
    } else {
      if (alignment.hasFlag(AlignmentFlag.READ_CONVERSION))
        seq.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
      if (alignment.hasFlag(AlignmentFlag.REFERENCE_CONVERSION))
        seq.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
    }
    // Closes the no-undo block opened after the sequence was created, so the annotation changes
    // above are made inside it.
    AlignmentTools2.endNoUndo(seq);

    return seq;
  }

  /**
   * Paired alignments return the left or right sequence; all others return their single basic
   * sequence.
   */
  private static BasicSequence selectSequence(MutableScatteredLocalAlignment alignment, boolean reverseComplement) {
    if (alignment instanceof AbstractPairedLocalAlignment) {
      AbstractPairedLocalAlignment pa = (AbstractPairedLocalAlignment) alignment;
      return reverseComplement ? pa.getRightSequence() : pa.getLeftSequence();
    } else {
      return alignment.getBasicSequence();
    }
  }


}
