package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import org.slf4j.Logger;

/**
 * Tools for scattered alignments
 */
public final class ScatteredLocalAlignmentTools {

    /**
     * Immutable type with information on a single match bounds problem.
     */
    public static final class MatchBoundsViolation {
        /**
         * Private, so callers can only tell multi-wrapped violations apart, through
         * isMultiWrapped.
         */
        private enum Type {BEFORE_START_WRAPPED, MULTI_WRAPPED, BEYOND_END_LINEAR}

        private final Type type;
        private final String message;

        static MatchBoundsViolation beforeStartWrapped (ScatteredLocalAlignment alignment, int child) {
            return new MatchBoundsViolation(Type.BEFORE_START_WRAPPED, String.format(
                "Child %d is wrapped out of bounds (negative): %s",
                child, alignment
            ));
        }

        /**
         * %,d formats the length with the default locale's grouping separators.
         */
        static MatchBoundsViolation beyondEndLinear (ScatteredLocalAlignment alignment, int length) {
            return new MatchBoundsViolation(Type.BEYOND_END_LINEAR, String.format(
                "Match aligns beyond end of main sequence (length = %,d): %s",
                length, alignment
            ));
        }

        static MatchBoundsViolation multiWrapped (
            ScatteredLocalAlignment alignment, int length, int covMin, int covMax
        ) {
            return new MatchBoundsViolation(Type.MULTI_WRAPPED, String.format(
                "Match is multi-wrapped and therefore ignored (main sequence length = %,d but covered from %,d to %,d): %s",
                length, covMin, covMax, alignment
            ));
        }

        private MatchBoundsViolation (Type type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getMessage () {
            return message;
        }

        public boolean isMultiWrapped () {
            return type == Type.MULTI_WRAPPED;
        }
    }

    /**
     * Checks that a match lies within the bounds of a main sequence of the given length.
     *
     * @return null if all OK, or a {@link MatchBoundsViolation} if not
     */
    public static final MatchBoundsViolation checkMatchBounds (
        ScatteredLocalAlignment alignment, int length, boolean wrapped
    ) {
        if (wrapped) {
            // Starting min at length and max at 0 lets the first child set both bounds. With no
            // children the span is negative and the check passes.
            int mainMin = length;
            int mainMax = 0;
            final int no = alignment.getChildLocalAlignmentCount();
            for (int i = 0; i < no; i++) {
                // Prefix and suffix are included, so soft-clipped ends also count toward the
                // covered span.
                final int start = BasicLocalAlignmentTools.getMainStartWithPrefix(alignment, i);
                final int end = BasicLocalAlignmentTools.getMainEndWithSuffix(alignment, i);
                // Reports the first child that starts before 0. Later children are not checked.
                if (start < 0) {
                    return MatchBoundsViolation.beforeStartWrapped(alignment, i);
                } else {
                    mainMin = Math.min(mainMin, start);
                    mainMax = Math.max(mainMax, end);
                }
            }
            // In a wrapped sequence, ends past length are allowed. Only a span wider than the
            // whole sequence is rejected. Example: length 100, span 90..130 passes, but span
            // 10..150 is multi-wrapped.
            if (length < mainMax - mainMin) {
                return MatchBoundsViolation.multiWrapped(alignment, length, mainMin, mainMax);
            }
        } else {
            // Only the end is checked on linear sequences; the start is not.
            final int mainEnd = alignment.getMainEndPosition();
            if (length < mainEnd) {
                return MatchBoundsViolation.beyondEndLinear(alignment, length);
            }
        }

        return null;
    }

    /**
     * Checks that all aligned parts of a scattered local alignment start and end within the bounds of
     * the complete alignment.
     *
     * @param alignment the alignment to check
     *
     * @return true if all parts of the alignment start and end within the bounds of the complete
     * alignment, false otherwise
     */
    public static boolean isValid (ScatteredLocalAlignment alignment) {
        return isValid(alignment, null);
    }

    /**
     * Checks that all aligned parts of a scattered local alignment start and end within the bounds of
     * the complete alignment.
     *
     * @param alignment the alignment to check
     * @param logger    a logger to write warning messages on, or null to disable logging
     *
     * @return true if all parts of the alignment start and end within the bounds of the complete
     * alignment, false otherwise
     */
    public static boolean isValid (ScatteredLocalAlignment alignment, Logger logger) {
        // Every child is checked, not just up to the first problem. One child can produce both a
        // start and an end warning.
        boolean out = true;
        // Numbers the warnings within one call. It only advances when a logger is given.
        int problemCounter = 1;
        int mainStart = alignment.getMainStartPosition();
        int mainEnd = alignment.getMainEndPosition();
        for (int i = 0; i < alignment.getChildLocalAlignmentCount(); i++) {
            BasicLocalAlignment match = alignment.getChildLocalAlignment(i);
            // Unlike checkMatchBounds, these positions exclude prefix and suffix.
            int start = match.getMainStartPosition();
            int end = match.getMainEndPosition();
            if (start < mainStart) {
                out = false;
                if (logger != null) {
                    logger.warn(
                        "Illegal alignment of type " + alignment.getClass().getSimpleName() + ". Violation # " + problemCounter++ + ": "
                            + "Start position (" + start + ") of child with index " + i + " is smaller than start position (" + mainStart + ") of the match itself");
                }
            }
            if (end > mainEnd) {
                out = false;
                if (logger != null) {
                    logger.warn(
                        "Illegal alignment of type " + alignment.getClass().getSimpleName() + ". Violation # " + problemCounter++ + ": "
                            + "End position (" + end + ") of child with index " + i + " is larger than end position (" + mainEnd + ") of the match itself");
                }
            }
        }
        return out;
    }

}
