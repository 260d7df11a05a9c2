/*
 * Checks where scattered local alignments lie on a main sequence. checkMatchBounds returns a
 * violation describing the first problem found, or null when the match fits. It uses wrapped
 * bounds for circular sequences and the end position for linear ones. isValid checks that every
 * child alignment lies within the match's own start and end, and can log each breach.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import org.slf4j.Logger;

public final class ScatteredLocalAlignmentTools {
    /**
     * Carries a formatted message and a private type. Callers can only read the message and ask
     * whether the match was multi-wrapped, and only the package-private factories create
     * instances.
     */
    public static final class MatchBoundsViolation {
        private static enum Type {BEFORE_START_WRAPPED, MULTI_WRAPPED, BEYOND_END_LINEAR;}

        private final String message;
        private final Type type;

        static MatchBoundsViolation beforeStartWrapped(ScatteredLocalAlignment sla, int i) {
            return new MatchBoundsViolation(Type.BEFORE_START_WRAPPED, String.format("Child %d is wrapped out of bounds (negative): %s", i, sla));
        }

        static MatchBoundsViolation beyondEndLinear(ScatteredLocalAlignment sla, int mainSeqLen) {
            return new MatchBoundsViolation(Type.BEYOND_END_LINEAR, String.format("Match aligns beyond end of main sequence (length = %,d): %s", mainSeqLen, sla));
        }

        static MatchBoundsViolation multiWrapped(ScatteredLocalAlignment sla, int mainSeqLen, int minStart, int maxEnd) {
            return new MatchBoundsViolation(Type.MULTI_WRAPPED, String.format("Match is multi-wrapped and therefore ignored (main sequence length = %,d but covered from %,d to %,d): %s", mainSeqLen, minStart, maxEnd, sla));
        }

        private MatchBoundsViolation(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isMultiWrapped() {
            return type == Type.MULTI_WRAPPED;
        }
    }

    public static final MatchBoundsViolation checkMatchBounds(ScatteredLocalAlignment sla, int mainSeqLen,
                                                              boolean circular) {
        if (circular) {
            // minStart starts at the length and maxEnd at zero, so with no children the span is
            // negative and no violation is reported.
            int minStart = mainSeqLen, maxEnd = 0;
            int numberOfAlignments = sla.getChildLocalAlignmentCount();
            for (int i = 0; i < numberOfAlignments; ++i) {

                // Each child's bounds include its prefix and suffix, as computed by the basic
                // alignment tools.
                int mainStart = BasicLocalAlignmentTools.getMainStartWithPrefix(sla, i);
                int mainEnd = BasicLocalAlignmentTools.getMainEndWithSuffix(sla, i);
                // The first child with a negative start ends the check, and its index is named in
                // the message.
                if (mainStart < 0)
                    return MatchBoundsViolation.beforeStartWrapped(sla, i);

                minStart = Math.min(minStart, mainStart);
                maxEnd = Math.max(maxEnd, mainEnd);
            }

            // Example: with length 100, children covering 5 to 60 and 50 to 110 span 105
            // positions, which is more than 100, so the match is multi-wrapped; a span from 10 to
            // 105 is 95 and passes.
            if (mainSeqLen < (maxEnd - minStart))
                return MatchBoundsViolation.multiWrapped(sla, mainSeqLen, minStart, maxEnd);
        } else if (mainSeqLen < sla.getMainEndPosition())
            return MatchBoundsViolation.beyondEndLinear(sla, mainSeqLen);

        // Null means no violation; for linear sequences only the match's end is compared with the
        // length, so a match ending exactly at the length passes.
        return null;
    }

    public static boolean isValid(ScatteredLocalAlignment sla) {
        // Runs the same check without logging.
        return isValid(sla, null);
    }

    public static boolean isValid(ScatteredLocalAlignment sla, Logger logger) {
        boolean ret = true;
        final int mg = sla.getMainStartPosition(), mc = sla.getMainEndPosition();
        // Numbers the warnings across all children and both checks, so the first breach is number
        // 1.
        int violationCounter = 1;
        // Loops over every child without returning early, so each breach is logged even after the
        // result is already false.
        for (int i = 0; i < sla.getChildLocalAlignmentCount(); i++) {
            final BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
            final int bg = bla.getMainStartPosition(), bc = bla.getMainEndPosition();
            // A child may start later and end earlier than the match; only starting before the
            // match start or ending after the match end breaks the rule.
            if (bg < mg) {
                ret = false;
                if (logger != null) {
                    logger.warn("Illegal alignment of type " + sla.getClass().getSimpleName() + ". Violation # " + violationCounter++ + ": Start position (" + bg + ") of child with index " + i + " is smaller than start position (" + mg + ") of the match itself");
                }
            }
            if (bc > mc) {
                ret = false;
                if (logger != null) {
                    logger.warn("Illegal alignment of type " + sla.getClass().getSimpleName() + ". Violation # " + violationCounter++ + ": End position (" + bc + ") of child with index " + i + " is larger than end position (" + mc + ") of the match itself");
                }
            }
        }
        return ret;
    }
}
