/*
 * Feeds the shared matcher from a BulkByteIterator through one reusable window buffer.
 * sequenceOffset and sequenceCount record which sequence positions the window holds. fillBuffer
 * rereads from the iterator only when the requested start lies before the window or the required
 * bytes run past its end.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;

/**
 * An AlphabetMatcher for matching patterns to Sequences.
 *
 */
final class SequenceAlphabetMatcher extends AbstractAlphabetMatcher {

    /* Length of buffers used when reading from a BulkByteIterator. */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private final BulkByteIterator byteIterator;
    private byte[] sequenceBuffer;
    private int sequenceOffset;
    private int sequenceCount;

    SequenceAlphabetMatcher(AlphabetPattern pattern, BulkByteIterator byteIterator,
            int sequenceLength, boolean allowWrapping) {
        super(pattern, sequenceLength, allowWrapping);
        this.byteIterator = byteIterator;
        // The buffer holds at least the whole pattern but is never longer than the sequence, so a
        // 500-byte sequence gets a 500-byte buffer.
        int minSize = Math.max(BUFFER_SIZE, pattern.length());
        this.sequenceBuffer = new byte[Math.min(sequenceLength, minSize)];
    }

    @Override
    protected void fillBuffer(int from, int to, int required) {
        // A larger requirement replaces the buffer and empties the window, which forces the refill
        // branch below.
        if (sequenceBuffer.length < required) {
            sequenceBuffer = new byte[required];
            sequenceOffset = 0;
            sequenceCount = 0;
        }
        buffer = sequenceBuffer;
        if (sequenceOffset > from) {
            byteIterator.moveTo(from);
            this.offset = 0;
            this.count = byteIterator.fill(buffer, 0, Math.min(to - from, buffer.length));
            this.sequenceOffset = from;
            this.sequenceCount = count;
        } else if (from + required > sequenceOffset + sequenceCount) {
            byteIterator.moveTo(from);
            this.offset = 0;
            this.count = byteIterator.fill(buffer, 0, Math.min(to - from, buffer.length));
            this.sequenceOffset = from;
            this.sequenceCount = count;
        } else {
            // The requested range is already in the window, so offset points into it and count is
            // capped by both the request and the bytes left.
            this.offset = from - sequenceOffset;
            this.count = Math.min(to - from, sequenceCount - (from - sequenceOffset));
        }
    }

}
