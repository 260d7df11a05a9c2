package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import org.slf4j.Logger;

/**
 * Checks that the children of a scattered alignment stay within the main sequence and within the
 * bounds of the match itself.
 */
public final class ScatteredLocalAlignmentTools {

    /**
     * Checks if the supplied match has illegal child positions.
     *
     * @param match              alignment under inspection
     * @param mainSequenceLength main sequence length for the search.
     * @param isCircular         whether the main sequence is circular
     * @return first violation found if any, otherwise null
     */
    public static final MatchBoundsViolation checkMatchBounds(ScatteredLocalAlignment match,
                                                              int mainSequenceLength, boolean isCircular) {
        // On a circular sequence, children may run past the end, but not below 0, and the span
        // from the lowest start to the highest end may not exceed the length. For example, with
        // length 1000, children covering 900 to 1100 span 200 and pass, while 100 to 1200 spans
        // 1100 and is multi-wrapped.
        if (isCircular) {
            // The min and max start at opposite extremes, so the first child sets both. With no
            // children, the span is negative and no violation is reported.
            int minMainPosCovered = mainSequenceLength;
            int maxMainPosCovered = 0;
            for (int i = 0, n = match.getChildLocalAlignmentCount(); i < n; i++) {
                int mainStartWithPrefix = BasicLocalAlignmentTools.getMainStartWithPrefix(match, i);
                int mainEndWithSuffix = BasicLocalAlignmentTools.getMainEndWithSuffix(match, i);
                // Returns at the first child that starts before 0, before the span is checked.
                if (mainStartWithPrefix < 0) return MatchBoundsViolation.beforeStartWrapped(match, i);
                minMainPosCovered = Math.min(minMainPosCovered, mainStartWithPrefix);
                maxMainPosCovered = Math.max(maxMainPosCovered, mainEndWithSuffix);
            }
            // A span exactly equal to the length is allowed.
            if (mainSequenceLength < maxMainPosCovered - minMainPosCovered)
                return MatchBoundsViolation.multiWrapped(match, mainSequenceLength, minMainPosCovered,
                        maxMainPosCovered);
        } else {
            // On a linear sequence, only the end of the whole match is compared. Child positions
            // are not checked here.
            if (mainSequenceLength < match.getMainEndPosition()) {
                return MatchBoundsViolation.beyondEndLinear(match, mainSequenceLength);
            }
        }
        return null;
    }

    /**
     * Describes a bound violation of a match.
     * <p>Use a static creator to create an instance representing a particular violation.</p>
     */
    public static final class MatchBoundsViolation {
        /**
         * Callers cannot see the type. They can only ask isMultiWrapped and read the message.
         */
        private enum Type {
            BEFORE_START_WRAPPED,
            MULTI_WRAPPED,
            BEYOND_END_LINEAR
        }

        private final Type type;
        private final String message;

        static MatchBoundsViolation beforeStartWrapped(ScatteredLocalAlignment match, int childIndex) {
            return new MatchBoundsViolation(Type.BEFORE_START_WRAPPED,
                    String.format("Child %d is wrapped out of bounds (negative): %s", childIndex, match));
        }

        static MatchBoundsViolation beyondEndLinear(ScatteredLocalAlignment match, int genomeLength) {
            return new MatchBoundsViolation(Type.BEYOND_END_LINEAR,
                    String.format("Match aligns beyond end of main sequence (length = %,d): %s",
                            genomeLength, match));
        }

        static MatchBoundsViolation multiWrapped(ScatteredLocalAlignment match,
                                                 int mainSequenceLength, int minMainPosCovered,
                                                 int maxMainPosCovered) {
            return new MatchBoundsViolation(Type.MULTI_WRAPPED,
                    String.format("Match is multi-wrapped and therefore ignored " +
                                    "(main sequence length = %,d but covered from %,d to %,d): %s",
                            mainSequenceLength, minMainPosCovered, maxMainPosCovered, match));
        }

        private MatchBoundsViolation(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isMultiWrapped() {
            return Type.MULTI_WRAPPED.equals(type);
        }
    }

    /**
     * Checks if the specified match is valid, that is, if the
     * start position is less than or equal to each of the start positions of the
     * children, and the end position is equal to or bigger than the end positions
     * of the children.
     *
     * @param match alignment child positions to check
     * @return true if valid, otherwise false
     */
    public static boolean isValid(ScatteredLocalAlignment match) {
        return isValid(match, null);
    }

    /**
     * Checks if the specified match is valid, that is, if the
     * start position is less than or equal to each of the start positions of the
     * children, and the end position is equal to or bigger than the end positions
     * of the children.
     *
     * @param match alignment child positions to check
     * @param log   logger to use (if any)
     * @return true if valid, otherwise false
     */
    public static boolean isValid(final ScatteredLocalAlignment match, Logger log) {
        boolean isValid = true;
        // A single counter numbers both start and end violations, so the logged numbers are
        // consecutive across both kinds.
        int no = 1;
        int start = match.getMainStartPosition();
        int end = match.getMainEndPosition();
        // Every child is checked and every violation is logged, even after the first failure. A
        // match with no children is valid.
        for (int i = 0; i < match.getChildLocalAlignmentCount(); i++) {
            final BasicLocalAlignment b = match.getChildLocalAlignment(i);
            int currentStart = b.getMainStartPosition();
            int currentEnd = b.getMainEndPosition();
            if (currentStart < start) {
                isValid = false;
                if (log != null) {
                    log.warn("Illegal alignment of type " + match.getClass().getSimpleName() + ". Violation # " +
                            (no++) + ": Start position (" + currentStart +
                            ") of child with index " + i +
                            " is smaller than start position (" + start +
                            ") of the match itself");
                }

            }
            if (currentEnd > end) {
                isValid = false;
                if (log != null) {
                    log.warn("Illegal alignment of type " + match.getClass().getSimpleName() + ". Violation # " +
                            (no++) + ": End position (" + currentEnd +
                            ") of child with index " + i +
                            " is larger than end position (" + end +
                            ") of the match itself");
                }
            }
        }
        return isValid;
    }
}
