/*
 * Immutable holder of a total read count, a long-read count and a long-read percentage. All three
 * are set once in the constructor, and the percentage is stored as passed rather than computed
 * from the two counts.
 */
package com.zalvevio.api.base.algo.structuralvariation;

public class ReadCountInfo {
	private final long totalReads;
	private final long totalLongReads;
	private final double percentLongReads;

	public ReadCountInfo(long totalReads, long totalLongReads,
			double percentLongReads) {
		super();
		this.totalReads = totalReads;
		this.totalLongReads = totalLongReads;
		this.percentLongReads = percentLongReads;
	}

	public long getTotalReads() {
		return totalReads;
	}

	public long getTotalLongReads() {
		return totalLongReads;
	}

	public double getPercentLongReads() {
		return percentLongReads;
	}
}
