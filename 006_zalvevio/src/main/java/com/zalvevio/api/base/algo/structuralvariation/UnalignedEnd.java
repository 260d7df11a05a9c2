/*
 * A base sequence and its per-base quality scores, kept at equal length. Arrays are cloned when an
 * instance is created and again by each getter, so neither callers nor holders can change the
 * stored bytes.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import java.util.Objects;

public final class UnalignedEnd {

	/**
	 * Built directly rather than through newInstance; its two zero-length arrays still satisfy the
	 * equal-length rule.
	 */
	public static final UnalignedEnd EMPTY = new UnalignedEnd(new byte[] {}, new byte[] {});

	private final byte[] sequence;
	private final byte[] qScore;

	/**
	 * Rejects null arrays and mismatched lengths before copying.
	 */
	public static UnalignedEnd newInstance(byte[] sequence, byte[] qScore) {
		Objects.requireNonNull(sequence);
		Objects.requireNonNull(qScore);
		if (sequence.length != qScore.length) {
			throw new IllegalArgumentException("Quality scores do not match sequence");
		}
		return new UnalignedEnd(sequence, qScore);
	}

	private UnalignedEnd(byte[] sequence, byte[] qScore) {
		super();
		this.sequence = sequence.clone();
		this.qScore = qScore.clone();
	}

	public byte[] getSequence() {
		return sequence.clone();
	}

	public byte[] getqScore() {
		return qScore.clone();
	}

	public int getLength() {
		return sequence.length;
	}

}
