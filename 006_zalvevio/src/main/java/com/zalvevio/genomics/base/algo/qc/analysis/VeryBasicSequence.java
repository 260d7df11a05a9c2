/*
 * Holds a compact copy of one input sequence for analysis: its name, its read type, and symbols
 * and qualities cut to the maximum considered length. Symbols and qualities are both null for
 * empty sequences; qualities are also null when not requested or not present.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;

import java.util.Arrays;

class VeryBasicSequence {
	final String name;
	final ReadType type;
	final int length;
	final byte[] symbols;
	final byte[] qualities; // may be null

	VeryBasicSequence(BasicSequence sourceSeq, int maxConsideredSequenceLength, boolean cacheQualitiesToo,
			ReadType type) {
		this.name = sourceSeq.getName();
		this.type = type;
		// For example a 120-long sequence with a maximum of 100 keeps only positions 0 to 99.
		this.length = Math.min(maxConsideredSequenceLength, sourceSeq.getLength());
		if (this.length > 0) {
			this.symbols = sourceSeq.getSymbols(0, this.length);
			byte[] qA = null;
			if (cacheQualitiesToo && TraceDataTools.hasQualityScores(sourceSeq)) {
				// Arrays.copyOf truncates a longer quality array to the kept length and pads a
				// shorter one with zeros.
				qA = Arrays.copyOf(TraceDataTools.getAllQualityScores(sourceSeq), this.length);
			}
			qualities = qA;
		} else {
			symbols = null;
			qualities = null;
		}
	}
}
