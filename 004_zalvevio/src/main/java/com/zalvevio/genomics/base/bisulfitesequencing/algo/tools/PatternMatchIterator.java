/*
 * Wraps an AlphabetMatcher as an int iterator over match positions, always keeping one find()
 * ahead so hasNext() needs no search. Matches at 4 and 9 trace as: the constructor finds 4; the
 * first next() returns 4 and finds 9; the second next() returns 9, finds nothing, and hasNext()
 * turns false.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.NoSuchElementException;

public class PatternMatchIterator implements IntegerIterator {

    private final AlphabetMatcher matcher;
    private boolean hasPending;
    private boolean started;
    private int position;
    private Region.Strand strand;

    public PatternMatchIterator(AlphabetMatcher matcher) {
        this.matcher = matcher;
        hasPending = matcher.find();
        position = matcher.position();
        strand = matcher.strand();
    }

    @Override
    public boolean hasNext() {
        return hasPending;
    }

    @Override
    public int next() {
        if (hasNext()) {
            if (!started) {
                started = true;
            } else {
                // The first call skips this because the constructor already read the first match.
                position = matcher.position();
                strand = matcher.strand();
            }
            hasPending = matcher.find();
            return position;
        } else {
            throw new NoSuchElementException();
        }
    }

    public AlphabetPattern getPattern() {
        return matcher.pattern();
    }

    public int getPosition() {
        // Before the first next() this is the first match; after each next() it is the value that
        // call returned.
        return position;
    }

    public Region.Strand getStrand() {
        return strand;
    }

    public AlphabetMatcher getMatcher() {
        return matcher;
    }

}
