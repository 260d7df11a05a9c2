/*
 * Writes a nucleotide sequence as an SCF file. It builds the payload and a header from the
 * payload's counts, then writes the header, samples, peaks, probabilities, bases and a zero
 * reserved block, in the order the header's offsets assume. getBytes runs the same write into
 * memory.
 */
package com.zalvevio.api.base.tools.scfexport;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ScfWriter {

	private final NucleotideSequence seq;

	public ScfWriter(NucleotideSequence seq) {
		this.seq = seq;
	}

	public void write(OutputStream stream) throws IOException {
		final ScfPayload payload = new ScfPayload(seq);
		// Ambiguity decides the header's code set, using the same symbol-index test the payload
		// applies.
		final ScfHeader header = new ScfHeader(
				payload.getSampleCount(),
				payload.getSampleSize(),
				payload.getBasesCount(),
				hasAmbiguities(seq));

		stream.write(header.getBytes());
		stream.write(payload.getSamplesData());
		stream.write(payload.getPeaksData());
		stream.write(payload.getProbabilitiesData());

		stream.write(payload.getBasesData());

		// Reserved space: three zero bytes per base
		final byte[] reserved = new byte[3 * payload.getBasesCount()];
		Arrays.fill(reserved, (byte) 0);
		stream.write(reserved);
	}

	public byte[] getBytes() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write(baos);
		return baos.toByteArray();
	}

	private static boolean hasAmbiguities(NucleotideSequence seq) {
		final ByteIterator iter = seq.getSymbolIterator();
		while (iter.hasNext()) {
			// Any symbol index above 3 counts as ambiguous.
			if (iter.next() > 3) {
				return true;
			}
		}
		return false;
	}
}
