package com.zalvevio.api.base.algo.structuralvariation;

import java.util.Objects;

/**
 * Objects of this class stores an single unaligned part of a read. Since it currently only is used in this context,
 * some checking for legal parameters can be omitted in this class. But care must then be taken when creating these
 * objects.
 */
public final class UnalignedEnd {
    /**
     * A zero-length end whose getLength() is 0. It is built through the private constructor
     * because it has no data to check.
     */
    public final static UnalignedEnd EMPTY = new UnalignedEnd(new byte[0], new byte[0]);

    private final byte[] sequence;
    private final byte[] qScore;

    /**
     * This is the checked way to create an end. It rejects null arrays and sequence and quality
     * arrays of different lengths, so every later index into qScore matches sequence.
     */
    public static UnalignedEnd newInstance(byte[] sequence, byte[] qScore) {
        Objects.requireNonNull(sequence);
        Objects.requireNonNull(qScore);
        if (sequence.length != qScore.length) {
            throw new IllegalArgumentException("Quality scores do not match sequence");
        }
        return new UnalignedEnd(sequence, qScore);
    }

    /**
     * Both arrays are copied here, and the getters copy again, so neither the caller nor a reader
     * can change an instance after it is built.
     */
    private UnalignedEnd(final byte[] sequence, final byte[] qScore) {
        this.sequence = sequence.clone();
        this.qScore = qScore.clone();
    }

    public byte[] getSequence() {
        return sequence.clone();
    }

    public byte[] getqScore() {
        return qScore.clone();
    }

    /**
     * The length is identical to the length of the quality scores. They do always match the sequence
     */
    public int getLength() {
        return sequence.length;
    }
}
