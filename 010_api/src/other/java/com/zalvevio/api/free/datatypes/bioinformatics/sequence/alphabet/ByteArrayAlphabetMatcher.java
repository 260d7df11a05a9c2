/*
 * Gives the shared matcher logic a plain byte array, exposing the array itself as the buffer so
 * nothing is copied or read ahead.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

/**
 * An AlphabetMatcher for matching patterns to plain byte array sequences.
 *
 */
final class ByteArrayAlphabetMatcher extends AbstractAlphabetMatcher {

    private final byte[] sequence;

    ByteArrayAlphabetMatcher(AlphabetPattern pattern, byte[] sequence, boolean allowWrapping) {
        super(pattern, sequence.length, allowWrapping);
        this.sequence = sequence;
    }

    @Override
    protected void fillBuffer(int from, int to, int required) {
        // The required minimum is ignored because the array already holds every position from from
        // to to.
        this.buffer = sequence;
        this.offset = from;
        this.count = to - from;
    }

}
