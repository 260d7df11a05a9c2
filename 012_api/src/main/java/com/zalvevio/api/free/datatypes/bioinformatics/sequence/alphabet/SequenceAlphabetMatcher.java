package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;

/**
 * Implementation of the AlphabetMatcher for arbitrary
 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence symbol sources} supporting
 * bulk access to the underlying {@link BulkByteIterator byte iterator}. This class fills and maintains
 * an internal buffer which is continually used across pattern matches to fill the actual {@link AbstractAlphabetMatcher}
 * buffer.
 * <br><br>
 * Instances of this class should be obtained by calling {@link AlphabetPattern#matcher(com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence)}
 * or one of the other matcher-methods that accept a {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence}
 * parameter; if at all possible, it is advised to reuse the matchers returned in multiple matching operations.
 * <br>
 * Operations are not interruptible.
 * 
 */
final class SequenceAlphabetMatcher extends AbstractAlphabetMatcher {

    /**
     * 1 << 20 is 1,048,576 bytes.
     */
    private static final int BUFFER_SIZE = 1 << 20; // 1MB

    private final BulkByteIterator byteIterator;
    private byte[] sequenceBuffer;

    // range of the sequence currently held in sequenceBuffer
    private int sequenceOffset;
    private int sequenceCount;

    SequenceAlphabetMatcher(AlphabetPattern pattern, BulkByteIterator byteIterator, int length, boolean allowWrapping) {
        super(pattern, length, allowWrapping);
        this.byteIterator = byteIterator;
        // Never larger than the sequence, but at least the pattern length when the sequence is
        // that long. For a 500-symbol sequence only 500 bytes are allocated.
        this.sequenceBuffer = new byte[Math.min(length, Math.max(BUFFER_SIZE, pattern.length()))];
    }

    @Override
    protected void fillBuffer(int start, int end, int minimum) {
        // Grows when more contiguous bytes are needed than fit. The cached range is cleared since
        // the new array holds nothing yet.
        if(sequenceBuffer.length < minimum) {
            sequenceBuffer = new byte[minimum];
            sequenceOffset = 0;
            sequenceCount = 0;
        }
        buffer = sequenceBuffer;
        // Reuses the cached bytes when at least minimum of them follow start; count may then be
        // less than end - start. With [1000, 2000) cached, start 1500 and end 3000 give offset 500
        // and count 500.
        if(sequenceOffset <= start && start + minimum <= sequenceOffset + sequenceCount) {
            offset = start - sequenceOffset;
            count = Math.min(end - start, sequenceCount - (start - sequenceOffset));
        } else {

            // Otherwise reloads from start, reading at most one buffer's worth, so count can again
            // fall short of end - start.
            byteIterator.moveTo(start);
            final int filled = byteIterator.fill(buffer, 0, Math.min(end - start, buffer.length));
            offset = 0;
            count = filled;
            sequenceOffset = start;
            sequenceCount = filled;
        }
    }
}
