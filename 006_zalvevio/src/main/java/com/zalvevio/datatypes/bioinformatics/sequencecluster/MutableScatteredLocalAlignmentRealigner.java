package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

import java.util.Arrays;

/**
 * Class MutableScatteredLocalAlignmentRealigner creates new {@link MutableScatteredLocalAlignment}s with a different
 * set of child alignments.
 */
class MutableScatteredLocalAlignmentRealigner {

    private MutableScatteredLocalAlignmentRealigner() {
        // Static methods only
    }

    /**
     * Builds a new alignment with the given children and copies the original's container, index
     * and read group index onto it. childAlignments must hold at least one element, or the
     * indexing and separator code fails.
     */
    static MutableScatteredLocalAlignment realign(final MutableScatteredLocalAlignment original,
                                                  final BasicLocalAlignment[] childAlignments) {
        // Compound children with zero or one child of their own are allowed. Only those with more
        // than one are rejected.
        if (Arrays.stream(childAlignments).anyMatch(x -> x instanceof CompoundLocalAlignment
                                                         && ((CompoundLocalAlignment) x).getChildLocalAlignmentCount()
                                                            > 1)) {
            throw new IllegalArgumentException(
                    "childAlignments must not be CompoundLocalAlignments with multiple child"
                    + " alignments of their own.");
        }

        final boolean paired = (original instanceof AbstractPairedLocalAlignment);
        MutableScatteredLocalAlignment result;
        if (!paired) {
            // Simple local or scattered alignment
            if (childAlignments.length == 1) {
                final BasicSequence newBasicSequence = createCopyOfBasicSequenceWithFlags(original, false);
                result = new PackedLocalAlignment(newBasicSequence, original.getMultiMatchCount(), childAlignments[0]);
            } else {
                // One separator per gap: the match end of every child except the last. Children
                // ending at 40, 90 and 150 give {40, 90}.
                int[] newSeparators = calculateNewSeparators(childAlignments);
                final BasicSequence newBasicSequence = createCopyOfBasicSequenceWithFlags(original, false);
                if (original instanceof PackedSplicedLocalAlignment) {
                    result = new PackedSplicedLocalAlignment(newBasicSequence, original.getMultiMatchCount(),
                                                                        childAlignments, newSeparators);
                } else {
                    result = new PackedScatteredLocalAlignment(newBasicSequence, original.getMultiMatchCount(),
                                                                          childAlignments, newSeparators);
                }
            }
        } else {
            AbstractPairedLocalAlignment originalAsPaired = (AbstractPairedLocalAlignment) original;
            // Match coordinates run across both reads, left read first. Children are assumed
            // ordered by match start.
            final int leftSequenceLength = originalAsPaired.getLeftSequenceLength();
            // The pair is broken when all child alignments start within only one of the two reads
            final boolean isBrokenPair =
                    (childAlignments[0].getMatchStartPosition() >= leftSequenceLength) || (leftSequenceLength > childAlignments[childAlignments.length
                                                                                                                               - 1]
                                                                                                                           .getMatchStartPosition());
            if (!isBrokenPair) {
                // Counts children whose match end is at most the left length. With a left length
                // of 100 and ends at 60, 100 and 150, the index is 2.
                int indexOfFirstRightAlignment = 0;
                for (final BasicLocalAlignment bla : childAlignments) {
                    if (calculateSeparatorAfter(bla) > leftSequenceLength) {
                        break;
                    }
                    indexOfFirstRightAlignment++;
                }

                // *** Copy 'childAlignments' into left and right alignments ***
                // Left
                BasicLocalAlignment[] leftAlignments =
                        (BasicLocalAlignment[]) ArrayTools.getSubArray(childAlignments, 0, indexOfFirstRightAlignment);
                int[] leftSeparators = calculateNewSeparators(leftAlignments);

                // Right
                BasicLocalAlignment[] rightAlignments =
                        (BasicLocalAlignment[]) ArrayTools.getSubArray(childAlignments, indexOfFirstRightAlignment,
                                                                       childAlignments.length);
                int[] rightSeparators = calculateNewSeparators(rightAlignments);

                // Determine if right and left have to be reordered so they are in reference order.
                // The decision to reorder is based on the main start positions of the first alignment.
                boolean isReordered = leftAlignments[0].getMainStartPosition() > rightAlignments[0].getMainStartPosition();

                // *** Convert to read position based match coordinate ***
                // Create Paired end
                BasicLocalAlignment[] newLeftAlignments;
                BasicLocalAlignment[] newRightAlignments;
                BasicSequence newLeftSequence;
                BasicSequence newRightSequence;
                int[] newLeftSeparators;
                int[] newRightSeparators;
                if (!isReordered) {
                    // left sequence is left and right sequence is right
                    newLeftAlignments = leftAlignments;
                    // Right-read children and separators are shifted into their own read's
                    // coordinates. With a left length of 100, a match start of 130 becomes 30.
                    newRightAlignments = changeToReadBasedMatchCoordinates(rightAlignments, leftSequenceLength);
                    newLeftSequence = createCopyOfBasicSequenceWithFlags(originalAsPaired, false);
                    newRightSequence = createCopyOfBasicSequenceWithFlags(originalAsPaired, true);
                    newLeftSeparators = leftSeparators;
                    newRightSeparators = changeToReadBasedCoordinates(rightSeparators, leftSequenceLength);
                } else {
                    // left and right sequences have been switched.
                    newLeftAlignments = changeToReadBasedMatchCoordinates(rightAlignments, leftSequenceLength);
                    newRightAlignments = leftAlignments;
                    newLeftSequence = createCopyOfBasicSequenceWithFlags(originalAsPaired, true);
                    newRightSequence = createCopyOfBasicSequenceWithFlags(originalAsPaired, false);
                    newLeftSeparators = changeToReadBasedCoordinates(rightSeparators, leftSequenceLength);
                    newRightSeparators = leftSeparators;
                }

                // When the sequences are switched, the read 1 flag of the right sequence is flipped.
                boolean wasRightSequenceRead1 = originalAsPaired.hasRightFlag(AlignmentFlag.FIRST_SEGMENT);
                // The read-1 flag follows the swap, so it is inverted when the reads are
                // reordered.
                boolean isRightSequenceRead1 = isReordered ? !wasRightSequenceRead1 : wasRightSequenceRead1;
                // One child on each side gives a plain paired alignment. Otherwise the spliced
                // paired form is used.
                if (newLeftAlignments.length == 1 && newRightAlignments.length == 1) {
                    result = new PackedPairedEndLocalAlignment(original.getMultiMatchCount(), newLeftSequence,
                                                                          newLeftAlignments[0], newRightSequence,
                                                                          newRightAlignments[0], isRightSequenceRead1);
                } else {
                    result = new PackedPairedEndSplicedLocalAlignment(original.getMultiMatchCount(), newLeftSequence,
                                                                                 newLeftAlignments, newLeftSeparators,
                                                                                 newRightSequence, newRightAlignments,
                                                                                 newRightSeparators, isRightSequenceRead1);
                }
            } else {
                result = handleBrokenPair(originalAsPaired, childAlignments);
            }
        }

        // The result takes the original's container, index and read group, so it can replace the
        // original in the same slot.
        result.setContainerObject(original.getContainerObject(), false);
        result.setIndex(original.getIndex());
        result.setReadGroupIndex(original.getReadGroupIndex());
        return result;
    }

    private static int[] changeToReadBasedCoordinates(int[] right, int leftSequenceLength) {
        return Arrays.stream(right).map(x -> x - leftSequenceLength).toArray();
    }

    /**
     * Handle the case in which all child alignments of a paired end fall within one of its reads
     *
     * @param original        the original paired end local alignment
     * @param childAlignments the child alignments
     * @return the new single read local alignment that replaces the broken paired end
     */
    private static MutableScatteredLocalAlignment handleBrokenPair(AbstractPairedLocalAlignment original,
                                                                   BasicLocalAlignment[] childAlignments) {
        BasicSequence newSequence = original.getBasicSequence();
        // The right read remains when the first child starts at or past the left read's length.
        boolean rightSequenceRemains = original.getLeftSequenceLength() <= childAlignments[0].getMatchStartPosition();
        newSequence = createCopyOfBasicSequenceWithFlags(original, rightSequenceRemains);
        newSequence.addAnnotation("assembly_paired_end_info", null);

        // Only right-read children need shifting. Left-read coordinates already start at 0.
        if (rightSequenceRemains) {
            // Translate into a right read
            BasicLocalAlignment[] newChildAlignments = new BasicLocalAlignment[childAlignments.length];
            for (int i = 0; i < childAlignments.length; i++) {
                newChildAlignments[i] = new BasicLocalAlignmentImpl(childAlignments[i],
                                                                    childAlignments[i].getMainStartPosition(),
                                                                    childAlignments[i]
                                                                    .getMatchStartPosition()
                                                                    - original.getLeftSequenceLength());
            }
            childAlignments = newChildAlignments;
        }
        AbstractMutableScatteredLocalAlignment result;
        // Several children always become a PackedSplicedLocalAlignment here, never a scattered
        // one.
        if (childAlignments.length == 1) {
            result = new PackedLocalAlignment(newSequence, original.getMultiMatchCount(), childAlignments[0]);
        } else {
            int[] newSeparators = calculateNewSeparators(childAlignments);
            result = new PackedSplicedLocalAlignment(newSequence, original.getMultiMatchCount(),
                                                                childAlignments, newSeparators);
        }
        return result;
    }

    /**
     * Creates a new instance of {@link BasicLocalAlignment}, adjusting the local match start coordinate by the given
     * sequence length offset value.
     *
     * @param childAlignment     the child alignment to change
     * @param leftSequenceLength the offset leading to the new local match start
     * @return a new instance of {@link BasicLocalAlignment}, with an adjusted local match start coordinate
     */
    static BasicLocalAlignment changeToReadBasedMatchCoordinates(BasicLocalAlignment childAlignment,
                                                                         int leftSequenceLength) {
        return new BasicLocalAlignmentImpl(childAlignment, childAlignment.getMainStartPosition(),
                                                          childAlignment.getMatchStartPosition()
                                                          - leftSequenceLength);
    }

    /**
     * Create new child alignments from old ones, with adjusted local match coordinates.
     *
     * @param childAlignments    the original child alignments with read-based match coordinates
     * @param leftSequenceLength the length of the left sequence, or offset to subtract from the existing coordinates
     * @return the new child alignments, with adjusted read-based match coordinates
     */
    static BasicLocalAlignment[] changeToReadBasedMatchCoordinates(BasicLocalAlignment[] childAlignments,
                                                                           int leftSequenceLength) {
        BasicLocalAlignment[] newChildAlignments = new BasicLocalAlignment[childAlignments.length];
        for (int i = 0; i < childAlignments.length; i++) {
            newChildAlignments[i] = changeToReadBasedMatchCoordinates(childAlignments[i], leftSequenceLength);
        }
        return newChildAlignments;
    }

    private static int[] calculateNewSeparators(BasicLocalAlignment[] childAlignments) {
        // Holds length - 1 entries. An empty array throws NegativeArraySizeException.
        int[] separators = new int[childAlignments.length - 1];
        for (int i = 0; i < childAlignments.length - 1; i++) {
            final BasicLocalAlignment bla = childAlignments[i];
            separators[i] = calculateSeparatorAfter(bla);
        }
        return separators;
    }

    private static int calculateSeparatorAfter(BasicLocalAlignment bla) {
        return bla.getMatchEndPosition();
    }

    /**
     * Create a copy of the original {@link MutableScatteredLocalAlignment}'s {@link BasicSequence}, with flags depending
     * on position within an {@link AbstractPairedLocalAlignment}.
     */
    private static BasicSequence createCopyOfBasicSequenceWithFlags(MutableScatteredLocalAlignment original,
                                                                    boolean isRightOfPair) {
        // Copies the left or right read of a pair, or the single sequence of an unpaired
        // alignment.
        final BasicSequence copy =
                FactoryManager.getInstance().getSequenceFactory().createBasicSequence(getBasicSequence(original, isRightOfPair));

        // The annotations below are added inside a no-undo block, which must be ended before
        // returning.
        LocalAlignmentImplTools.startNoUndoBlock(copy);
        // Only the read and reference conversion flags are carried over. For a pair they are taken
        // from the side being copied.
        if (original instanceof AbstractPairedLocalAlignment) {
            AbstractPairedLocalAlignment apla = (AbstractPairedLocalAlignment) original;
            if (isRightOfPair) {
                if (apla.hasRightFlag(AlignmentFlag.READ_CONVERSION)) {
                    copy.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
                }
                if (apla.hasRightFlag(AlignmentFlag.REFERENCE_CONVERSION)) {
                    copy.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
                }
            } else {
                if (apla.hasLeftFlag(AlignmentFlag.READ_CONVERSION)) {
                    copy.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
                }
                if (apla.hasLeftFlag(AlignmentFlag.REFERENCE_CONVERSION)) {
                    copy.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
                }
            }
        } else {
            if (original.hasFlag(AlignmentFlag.READ_CONVERSION)) {
                copy.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
            }
            if (original.hasFlag(AlignmentFlag.REFERENCE_CONVERSION)) {
                copy.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
            }
        }
        LocalAlignmentImplTools.endNoUndoBlock(copy);
        return copy;
    }

    private static BasicSequence getBasicSequence(MutableScatteredLocalAlignment original, boolean isRightOfPair) {
        final boolean paired = (original instanceof AbstractPairedLocalAlignment);
        BasicSequence sequence;
        if (paired) {
            AbstractPairedLocalAlignment originalAsPaired = (AbstractPairedLocalAlignment) original;
            sequence = (isRightOfPair ? originalAsPaired.getRightSequence() : originalAsPaired.getLeftSequence());
        } else {
            sequence = original.getBasicSequence();
        }
        return sequence;
    }
}
