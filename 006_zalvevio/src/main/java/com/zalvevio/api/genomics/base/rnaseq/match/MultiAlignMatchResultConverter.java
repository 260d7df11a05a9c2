package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

/**
 * The methods in these classes try to provide a generifiable mechanism for
 * remapping and converting an abstract representation of a read match.
 *
 */
public interface MultiAlignMatchResultConverter {

//SINGLE MATCH ----------------------------------------------------------------
    /**
     * Return the conversion of a single match that was matched to 0 elements
     */
    ConvertedMatchResult noMatchSingle(MultiAlignMatchResult match);

    /**
     * Return the conversion of a single match that was matched to too many elements.
     * By default it is converted as a single match without any match.
     */
    default ConvertedMatchResult noMatchSingleTooMany(final MultiAlignMatchResult match) {
        // Unless overridden, a single read that matched too many places is handled exactly like an
        // unmatched read. noMatchSingle must therefore be ready for both cases, and an
        // implementation overrides this only when it wants to tell them apart.
        return noMatchSingle(match);
    }

    /**
     * Converts a single match that mapped to a single locus, given both the matching object
     * and the resulting remapped match information.
     *
     * @param match the raw match result
     * @param matchInfo the matching object being converted
     * @param remappedMatch the spliced remapped match
     */
    ConvertedMatchResult matchSingle(MultiAlignMatchResult match, RnaSeqMatchInfo matchInfo, RnaSeqMatchInfo remappedMatch);

//PAIRED MATCH --------------------------------------------------------------------
    /**
     * Converts a paired match that did not match.
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     */
    ConvertedMatchResult noMatchPaired(MultiAlignMatchResult match) throws UnsupportedOperationException;

    /**
     * Return the conversion of a paired match result that matched too many places.
     * By default it is converted as a paired match without any match.
     *
     * @param match the object describing the match
     */
    default ConvertedMatchResult noMatchPairedTooMany(final MultiAlignMatchResult match) throws UnsupportedOperationException {
        // Same fallback for pairs: unless overridden, a pair that matched too many places goes to
        // noMatchPaired. That method must accept both cases and can throw
        // UnsupportedOperationException here too.
        return noMatchPaired(match);
    }

    /**
     * Convert a paired match where both ends are mapped to the same transcript, and in the same orientation (typically forwards-reverse).
     */
    ConvertedMatchResult matchPaired(MultiAlignMatchResult match, RnaSeqMatchInfo leftMatchInfo, RnaSeqMatchInfo remappedLeft, RnaSeqMatchInfo rightMatchInfo, RnaSeqMatchInfo remappedRight) throws UnsupportedOperationException;

    /**
     * Convert a broken paired match, defined as having both ends matching exactly once, but where the ends are either incompatible (in different transcripts), or in the same transcript but e.g. both forward.
     */
    ConvertedMatchResult matchBrokenPaired(MultiAlignMatchResult match, RnaSeqMatchInfo leftMatchInfo, RnaSeqMatchInfo remappedLeft, RnaSeqMatchInfo rightMatchInfo, RnaSeqMatchInfo remappedRight) throws UnsupportedOperationException;

}
