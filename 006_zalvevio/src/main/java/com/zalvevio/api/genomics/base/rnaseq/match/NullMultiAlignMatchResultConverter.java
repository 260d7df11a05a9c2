/*
 * Converts every match outcome to the same empty result: each of the five required methods ignores
 * its arguments and returns NullConvertedMatchResult.NULL_INSTANCE. The two inherited too-many
 * defaults delegate to noMatchSingle and noMatchPaired, so they yield that instance as well. The
 * class keeps no state, so one shared instance is enough.
 */
package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

public class NullMultiAlignMatchResultConverter implements MultiAlignMatchResultConverter {
    
    /** Singleton instance */
    public static final MultiAlignMatchResultConverter NULL_INSTANCE = new NullMultiAlignMatchResultConverter();

    @Override
    public ConvertedMatchResult noMatchSingle(final MultiAlignMatchResult match) {
        return NullConvertedMatchResult.NULL_INSTANCE;
    }

    @Override
    public ConvertedMatchResult matchSingle(final MultiAlignMatchResult match, final RnaSeqMatchInfo matchInfo, final RnaSeqMatchInfo remappedMatch) {
        return NullConvertedMatchResult.NULL_INSTANCE;
    }

    @Override
    public ConvertedMatchResult noMatchPaired(final MultiAlignMatchResult match) throws UnsupportedOperationException {
        return NullConvertedMatchResult.NULL_INSTANCE;
    }

    @Override
    public ConvertedMatchResult matchPaired(final MultiAlignMatchResult match, final RnaSeqMatchInfo leftMatchInfo, final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo rightMatchInfo, final RnaSeqMatchInfo remappedRight) throws UnsupportedOperationException {
        return NullConvertedMatchResult.NULL_INSTANCE;
    }

    @Override
    public ConvertedMatchResult matchBrokenPaired(final MultiAlignMatchResult match, final RnaSeqMatchInfo leftMatchInfo, final RnaSeqMatchInfo remappedLeft, final RnaSeqMatchInfo rightMatchInfo, final RnaSeqMatchInfo remappedRight) throws UnsupportedOperationException {
        return NullConvertedMatchResult.NULL_INSTANCE;
    }
    
}
