/*
 * Chooses how multi-alignment RNA-seq results are converted: two flags pick one of four
 * converters, each answering every MultiAlignMatchResultConverter call by either delegating to the
 * matching method of the MultiAlignCasMatchResult or returning MultiAlignCasMatchResult.ignore().
 * The convertMatches flag governs matchSingle and matchPaired, while convertNonMatches governs the
 * four noMatch methods. Broken pairs are split: MatchesConverter always delegates them,
 * ReadsConverter delegates only when a remapped side is missing. The converters hold no state, and
 * getConverter returns a new one on every call.
 */
package com.zalvevio.genomics.base.algo.rnaseq.cas;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.MultiAlignCasMatchResult;

/**
 * Factory for {@link MultiAlignMatchResultConverter}
 */
public class MultiAlignCasMatchResultConverter {

    /**
     * Same as getConverter(true, true), which yields a MatchesAndReadsConverter that ignores
     * nothing.
     */
    @SuppressWarnings("unused")
    public static MultiAlignMatchResultConverter getDefaultConverter() {
        return getConverter(true, true);
    }

    /**
     * Picks the converter from the two flags; for example getConverter(false, true) rejects
     * matches but keeps non-matches and returns a ReadsConverter.
     */
    public static MultiAlignMatchResultConverter getConverter(
        final boolean convertMatches, final boolean convertNonMatches
    ) {
        // The four flag combinations map one-to-one onto the four converter classes, with (false,
        // false) giving IgnoreAllConverter.
        if (convertMatches) {
            if (convertNonMatches) {
                return new MatchesAndReadsConverter();
            } else {
                return new MatchesConverter();
            }
        } else {
            // reject matches
            if (convertNonMatches) {
                return new ReadsConverter();
            } else {
                return new IgnoreAllConverter();
            }
        }
    }

    /** Converts all the things. */
    static class MatchesAndReadsConverter implements MultiAlignMatchResultConverter {

        /**
         * Every method here casts match to MultiAlignCasMatchResult, so passing any other
         * MultiAlignMatchResult fails with ClassCastException.
         */
        @Override
        public ConvertedCasMatchResult noMatchSingle(final MultiAlignMatchResult match) {
            return ((MultiAlignCasMatchResult) match).noMatchSingle();
        }
        @Override
        public ConvertedCasMatchResult noMatchSingleTooMany(final MultiAlignMatchResult match) {
            return ((MultiAlignCasMatchResult) match).noMatchSingleTooMany();
        }
        @Override
        public ConvertedCasMatchResult matchSingle(final MultiAlignMatchResult match, final RnaSeqMatchInfo orig, final RnaSeqMatchInfo remapped) {
            // The original and remapped infos are cast to CasBuilder.MatchInfo before being handed
            // on unchanged.
            return ((MultiAlignCasMatchResult) match).matchSingle((MatchInfo) orig, (MatchInfo) remapped);
        }
        /**
         * Declares UnsupportedOperationException but adds no throw of its own; any such exception
         * would come from the delegate.
         */
        @Override
        public ConvertedCasMatchResult noMatchPaired(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return ((MultiAlignCasMatchResult) match).noMatchPaired();
        }
        @Override
        public ConvertedCasMatchResult noMatchPairedTooMany(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return ((MultiAlignCasMatchResult) match).noMatchPairedTooMany();
        }
        @Override
        public ConvertedCasMatchResult matchPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Left and right sides keep their order: original left, remapped left, original right,
            // remapped right.
            return ((MultiAlignCasMatchResult) match).matchPaired(
                (MatchInfo) origLeft, (MatchInfo) remappedLeft, (MatchInfo) origRight, (MatchInfo) remappedRight);
        }
        @Override
        public ConvertedCasMatchResult matchBrokenPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Broken pairs are always delegated here, whichever remapped sides are null.
            return ((MultiAlignCasMatchResult) match).matchBrokenPaired(
                (MatchInfo) origLeft, (MatchInfo) remappedLeft, (MatchInfo) origRight, (MatchInfo) remappedRight);
        }
    }

    /** Converts only reads. */
    static class ReadsConverter implements MultiAlignMatchResultConverter {
        /**
         * Non-match results are delegated just as in MatchesAndReadsConverter; only the match
         * methods differ.
         */
        @Override
        public ConvertedCasMatchResult noMatchSingle(final MultiAlignMatchResult match) {
            return ((MultiAlignCasMatchResult) match).noMatchSingle();
        }
        @Override
        public ConvertedCasMatchResult noMatchSingleTooMany(final MultiAlignMatchResult match) {
            return ((MultiAlignCasMatchResult) match).noMatchSingleTooMany();
        }
        @Override
        public ConvertedCasMatchResult matchSingle(final MultiAlignMatchResult match, final RnaSeqMatchInfo orig, final RnaSeqMatchInfo remapped) {
            // Single-end matches are replaced by ignore() instead of being converted.
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchPaired(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return ((MultiAlignCasMatchResult) match).noMatchPaired();
        }
        @Override
        public ConvertedCasMatchResult noMatchPairedTooMany(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return ((MultiAlignCasMatchResult) match).noMatchPairedTooMany();
        }
        @Override
        public ConvertedCasMatchResult matchPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Paired matches are likewise replaced by ignore(), whatever the remapped infos hold.
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchBrokenPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // A broken pair counts as a match only when both sides were remapped, and in that case
            // it is ignored like the other matches.
            if(remappedLeft != null && remappedRight != null){
                return MultiAlignCasMatchResult.ignore();
            }else{
                // With remappedLeft or remappedRight null, e.g. left remapped and right null, the
                // pair is delegated like a non-match.
                return ((MultiAlignCasMatchResult) match).matchBrokenPaired(
                    (MatchInfo) origLeft, (MatchInfo) remappedLeft, (MatchInfo) origRight, (MatchInfo) remappedRight);
            }
        }
    }

    /** Converts only matches. */
    static class MatchesConverter implements MultiAlignMatchResultConverter {
        /**
         * Mirror of ReadsConverter: the non-match methods are ignored and the match methods
         * delegated.
         */
        @Override
        public ConvertedCasMatchResult noMatchSingle(final MultiAlignMatchResult match) {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchSingleTooMany(final MultiAlignMatchResult match) {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchSingle(final MultiAlignMatchResult match, final RnaSeqMatchInfo orig, final RnaSeqMatchInfo remapped) {
            // Same delegation as in MatchesAndReadsConverter, including the MatchInfo casts.
            return ((MultiAlignCasMatchResult) match).matchSingle((MatchInfo) orig, (MatchInfo) remapped);
        }
        @Override
        public ConvertedCasMatchResult noMatchPaired(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            // Paired non-matches, including the too-many case below, return ignore() as well.
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchPairedTooMany(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Both mates' original and remapped infos are cast and passed in left-right order.
            return ((MultiAlignCasMatchResult) match).matchPaired(
                (MatchInfo) origLeft, (MatchInfo) remappedLeft, (MatchInfo) origRight, (MatchInfo) remappedRight);
        }
        @Override
        public ConvertedCasMatchResult matchBrokenPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Unlike ReadsConverter there is no null check, so a broken pair with one remapped
            // side null is also delegated here; such a pair reaches matchBrokenPaired under both
            // MatchesConverter and ReadsConverter.
            return ((MultiAlignCasMatchResult) match).matchBrokenPaired(
                (MatchInfo) origLeft, (MatchInfo) remappedLeft, (MatchInfo) origRight, (MatchInfo) remappedRight);
        }
    }
    /** Converts nothing. */
    static class IgnoreAllConverter implements MultiAlignMatchResultConverter {
        /**
         * Every method returns ignore() without touching or casting its arguments, so any
         * MultiAlignMatchResult type is accepted.
         */
        @Override
        public ConvertedCasMatchResult noMatchSingle(final MultiAlignMatchResult match) {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchSingleTooMany(final MultiAlignMatchResult match) {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchSingle(final MultiAlignMatchResult match, final RnaSeqMatchInfo orig, final RnaSeqMatchInfo remapped) {
            // Single-end matches are ignored here as in ReadsConverter, regardless of orig and
            // remapped.
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchPaired(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult noMatchPairedTooMany(final MultiAlignMatchResult match) throws UnsupportedOperationException {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            return MultiAlignCasMatchResult.ignore();
        }
        @Override
        public ConvertedCasMatchResult matchBrokenPaired(
            final MultiAlignMatchResult match, final RnaSeqMatchInfo origLeft,
            final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo origRight, final RnaSeqMatchInfo remappedRight
        ) {
            // Broken pairs are ignored too, unlike both the reads-only and matches-only
            // converters.
            return MultiAlignCasMatchResult.ignore();
        }
    }
}
