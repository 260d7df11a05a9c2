/*
 * Builds the fixed 128-byte big-endian header of an SCF trace file from the sample count, the
 * bytes per sample and the base count. It derives two region offsets so that sample data starts
 * right after the header and base records start right after the samples. Clip, comment and private
 * fields are written as zero. getBytes lays the fields out in a fixed order, and the writer's
 * payload regions must follow the offsets it records.
 */
package com.zalvevio.api.base.tools.scfexport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScfHeader {

	public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
	public static final int SIZE_IN_BYTES = 128;
	public static final byte[] MAGIC_NUMBER = new byte[]{'.', 's', 'c', 'f'};

	public final int samples;
	public final int samplesOffset;
	public final int bases;
	public final int basesLeftClip = 0;
	public final int basesRightClip = 0;
	public final int basesOffset;
	public final int commentsSize = 0;
	public final int commentsOffset = 0;
	
	public static final byte[] VERSION = new byte[]{'3', '.', '1', '0'};
	public final int sampleSize;
	public final  int codeSet;
	
	public static final int privateSize = 0;
	public static final int privateOffset = 0;
	
	private static final byte[] SPARE = new byte[72];
	
	public ScfHeader(final int samples, final int sampleSize, final int bases) {
		this(samples, sampleSize, bases, false);
	}
	
	public ScfHeader(final int samples, final int sampleSize, final int bases, final boolean hasAmbiguities) {
		// Ambiguous sequences get code set 2; all others get 0.
		this(samples, sampleSize, bases, hasAmbiguities ? 2 : 0);
	}
	
	private ScfHeader(final int samples, final int sampleSize, final int bases, final int codeSet) {
		this.samples = samples;
		this.samplesOffset = SIZE_IN_BYTES;
		this.sampleSize = sampleSize;
		this.bases = bases;
		// Example: 1000 samples of 2 bytes give 128 + 4 * 1000 * 2 = 8128.
		this.basesOffset = samplesOffset + 4 * samples * sampleSize; // four lanes of samples
		this.codeSet = codeSet;
	}
	
	public byte[] getBytes() {
		final ByteBuffer bb = ByteBuffer.allocate(SIZE_IN_BYTES);
		bb.order(BYTE_ORDER);
		bb.put(MAGIC_NUMBER);
		bb.putInt(samples);
		bb.putInt(samplesOffset);
		bb.putInt(bases);
		bb.putInt(basesLeftClip);
		bb.putInt(basesRightClip);
		bb.putInt(basesOffset);
		bb.putInt(commentsSize);
		bb.putInt(commentsOffset);
		bb.put(VERSION);
		bb.putInt(sampleSize);
		bb.putInt(codeSet);
		bb.putInt(privateSize);
		bb.putInt(privateOffset);
		// The fields above take 4 + 8 * 4 + 4 + 4 * 4 = 56 bytes, so 72 zero bytes pad the buffer
		// to exactly 128.
		bb.put(SPARE);
		return bb.array();
	}
}
