/*
 * Holds one exon as a pair of positions; the Interval constructor takes the lower bound of its
 * first position and the upper bound of its last.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair.distance;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

class TranscriptInterval {
	private final int from;
	private final int to;

	public TranscriptInterval(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public TranscriptInterval(Interval interval) {
		this(interval.getFirstPos().getMin(), interval.getLastPos().getMax());
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}
}
