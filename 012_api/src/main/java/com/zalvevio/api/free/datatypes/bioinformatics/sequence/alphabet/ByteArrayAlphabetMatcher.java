package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

/**
 * Implementation of the AlphabetMatcher for byte[]s.
 * <br><br>
 * Instances of this class should be obtained by calling {@link AlphabetPattern#matcher(byte[], boolean)}.
 * <br>
 * Operations are not interruptible.
 * 
 */
final class ByteArrayAlphabetMatcher extends AbstractAlphabetMatcher {

    private final byte[] sequence;

    ByteArrayAlphabetMatcher(AlphabetPattern pattern, byte[] sequence, boolean allowWrapping) {
        super(pattern, sequence.length, allowWrapping);
        this.sequence = sequence;
    }

    @Override
    protected void fillBuffer(int start, int end, int minimum) {
        // The whole array is always available, so minimum needs no handling. The buffer points at
        // the caller's array and offset is the absolute start.
        buffer = sequence;
        offset = start;
        count = end - start;
    }
}
