package com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Lets you set and query the reverse state of a sequence, which is stored as
 * the REVERSED annotation.
 *
 */
public final class ReverseTools {

    public static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    public static final String REVERSED = "assembly_reverse";

    /**
     * Check whether a BasicSequence is reversed. This method is to be used when
     * the BasicSequence is not in an alignment.
     *
     * @param bs
     */
    public static boolean isReversed(BasicSequence bs) {
        return bs.hasAnnotation(REVERSED);
    }

    /**
     * Check whether a ScatteredLocalAlignment is reversed. This method is to
     * only be used for Single Read ScatteredLocalAlignments.
     *
     * @param match
     */
    public static boolean isReversed(ScatteredLocalAlignment match) {
        // A pair holds two mates with separate orientations, so one answer cannot be given. Use
        // isReversedAtChild or the left/right methods.
        if (match instanceof PairedEndLocalAlignment) {
            throw new UnsupportedOperationException("Cannot call isReversed "
                    + "on PairedEndLocalAlignment.");
        }
        return match.getBasicSequence().hasAnnotation(REVERSED);
    }

    /**
     * Check whether CompoundLocalAlignment is reversed. This method is to only
     * be used for Single Read ScatteredLocalAlignments.
     *
     * @param match
     */
    public static boolean isReversed(CompoundLocalAlignment match) {
        if (match instanceof PairedEndLocalAlignment) {
            throw new UnsupportedOperationException("Cannot call isReversed "
                    + "on PairedEndLocalAlignment.");
        }
        // Single compound alignments read the SEQ_REVERSE_COMPLEMENTED flag, while the
        // ScatteredLocalAlignment overload reads the REVERSED annotation.
        return match.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
    }

    /**
     * Check whether a ScatteredLocalAlignment or PairedEndLocalAlignment is
     * reversed.
     *
     * @param match
     * @param childIndex
     */
    public static boolean isReversedAtChild(ScatteredLocalAlignment match, int childIndex) {
        if (match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pair = (PairedEndLocalAlignment) match;
            final int firstRightChild = pair.getRightAlignmentIndex();
            // Children below getRightAlignmentIndex belong to the left mate. For example, with
            // right index 2, children 0 and 1 use the left state and 2 onward use the right.
            if (childIndex < firstRightChild) {
                return isLeftReversed(pair);
            }
            return isRightReversed(pair);
        } else {
            return isReversed(match);
        }
    }

    public static boolean isLeftReversed(PairedEndLocalAlignment match) {
        return isReversed(match.getLeftLocalAlignment());
    }

    public static boolean isRightReversed(PairedEndLocalAlignment match) {
        return isReversed(match.getRightLocalAlignment());
    }

    public static boolean isFirstReadOfPairReversed(PairedEndLocalAlignment match) {
        CompoundLocalAlignment left = match.getLeftLocalAlignment();
        // If the left mate lacks FIRST_SEGMENT, the right one is taken as first without checking
        // its flag.
        CompoundLocalAlignment first = left.hasFlag(AlignmentFlag.FIRST_SEGMENT)
                ? left
                : match.getRightLocalAlignment();
        return ReverseTools.isReversed(first);
    }

    public static boolean isSecondReadOfPairReversed(PairedEndLocalAlignment match) {
        CompoundLocalAlignment left = match.getLeftLocalAlignment();
        CompoundLocalAlignment second = left.hasFlag(AlignmentFlag.FIRST_SEGMENT)
                ? match.getRightLocalAlignment()
                : left;
        return ReverseTools.isReversed(second);
    }

    /**
     * Set the reversed state of the BasicSequence by adding or removing the
     * REVERSED annotation.
     *
     * @param bs
     * @param reversed
     */
    public static void setReversed(BasicSequence bs, final boolean reversed) {
        if (reversed) {
            // Only presence matters, since isReversed uses hasAnnotation, so the value is null.
            bs.addAnnotation(REVERSED, null);
        } else {
            bs.removeAnnotation(REVERSED);
        }
    }

    /**
     * Creates new BasicSequence an ensures the reversed state corresponds to
     * the "original" orientation
     *
     * @param bs
     * @return the new sequence
     */
    public static BasicSequence createCloneOfOriginal(BasicSequence bs) {
        BasicSequence clone;
        if (isReversed(bs)) {
            clone = FACTORY.createReverseComplement(bs);
            startNoUndoBlock(clone);
            // Explicitly cleared, so the clone always reads as unreversed after the residues are
            // turned back.
            setReversed(clone, false);
            endNoUndoBlock(clone);
        } else {
            clone = FACTORY.createBasicSequence(bs);
        }
        return clone;
    }

    /**
     * Use instead of bs.reverseComplement()
     *
     * @param bs
     */
    public static void reverseComplement(BasicSequence bs) {
        startNoUndoBlock(bs);
        bs.reverseComplement();
        // The annotation flips only after the residues flip, and the new value is read from the
        // current annotation. Calling this twice restores both residues and annotation.
        setReversed(bs, !isReversed(bs));
        endNoUndoBlock(bs);
    }

    /**
     * Use instead of FACTORY.createReverseComplement(bs)
     *
     * @param bs
     */
    public static BasicSequence createReverseComplement(BasicSequence bs) {
        BasicSequence clone = FACTORY.createReverseComplement(bs);
        startNoUndoBlock(clone);
        // The state is taken from the source, not the clone, so the clone always carries the
        // opposite of bs, whatever the factory put on it.
        setReversed(clone, !isReversed(bs));
        endNoUndoBlock(clone);
        return clone;
    }

    /**
     * A read is reversed if the first read in the pair is reversed.
     *
     * @param alignment
     */
    public static boolean isReversePairedRead(PairedEndLocalAlignment alignment) {
        // This gives the same result as isFirstReadOfPairReversed.
        CompoundLocalAlignment leftAlignment = alignment.getLeftLocalAlignment();
        if (leftAlignment.hasFlag(AlignmentFlag.FIRST_SEGMENT)) {
            return leftAlignment.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        } else {
            CompoundLocalAlignment rightAlignment = alignment.getRightLocalAlignment();
            return rightAlignment.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
    }

    /**
     * A BasicSequence that is not a Sequence gets no block; the annotation change then runs
     * unwrapped.
     */
    private static void startNoUndoBlock(BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).startNoUndoBlock();
        }
    }

    private static void endNoUndoBlock(BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).endNoUndoBlock();
        }
    }
}
