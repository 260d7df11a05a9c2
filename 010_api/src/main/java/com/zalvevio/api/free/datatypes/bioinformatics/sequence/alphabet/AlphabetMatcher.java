package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * A matcher used to find the occurrences of an AlphabetPattern in a sequence. The pattern may
 * optionally allow wrapping past the end of the sequence to the start. AlphabetMatchers search
 * linearly through a sequence in a forward direction, starting at position zero. For each match
 * found, <code>position()</code> and <code>strand()</code> returns the zero-based position in the
 * sequence, and the sequence strand in which the pattern was found.
 *
 */
public interface AlphabetMatcher {

    AlphabetPattern pattern();

    boolean allowWrapping();

    boolean find();

    int position();

    Region.Strand strand();

}
