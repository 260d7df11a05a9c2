/*
 * Turns the successive matches of an AlphabetMatcher into a stream of match positions, and also
 * exposes the strand of the match last returned. The matcher is always one find() ahead of what
 * next() has returned, so the cached position and strand fields, not the matcher, describe the
 * current match.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.NoSuchElementException;

public class AlphabetMatcherPositionIterator implements IntegerIterator {
    private final AlphabetMatcher matcher;
    private boolean hasNext;
    private boolean isInitialized;
    private int position;
    private Region.Strand strand;

    public AlphabetMatcherPositionIterator(AlphabetMatcher matcher) {
        this.matcher = matcher;
        this.hasNext = matcher.find();
        this.position = matcher.position();
        this.strand = matcher.strand();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The first next() returns the match found in the constructor; later calls read the match
        // that the previous call's find() moved to.
        if (!isInitialized) {
            isInitialized = true;
        } else {
            position = matcher.position();
            strand = matcher.strand();
        }
        hasNext = matcher.find();
        return position;
    }

    public AlphabetPattern getAlphabetPattern() {
        return matcher.pattern();
    }

    public int getMainPosition() {
        return position;
    }

    public Region.Strand getStrand() {
        return strand;
    }

    public AlphabetMatcher getAlphabetMatcher() {
        return matcher;
    }
}
