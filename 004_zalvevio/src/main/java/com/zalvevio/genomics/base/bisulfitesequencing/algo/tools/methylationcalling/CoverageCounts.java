package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

/**
 * Holds total counts and two histograms over position in read.
 */
public class CoverageCounts {

    /**
     * Every instance gets this same bin count. That keeps the histogram sizes equal, which add and
     * subtract require.
     */
    private static final int BINS_PER_CHROMOSOME = 25;

	/** The number of bases of coverage. */
	private long baseCount;
	/** The number of lines in the efficient coverage input. */
	private long lineCount;
	/** The number of skips in the efficient coverage input. */
	private long skipCount;
	/** Position distribution for matched base in read with matching strand. */
	private final PositionCounts forwardHistogram;
	/** Position distribution for matched base in read with complementary strand. */
	private final PositionCounts reverseHistogram;

	public CoverageCounts() {
		forwardHistogram = PositionCounts.create(getBinCount());
		reverseHistogram = PositionCounts.create(getBinCount());
	}

	public final int getBinCount() {
		return BINS_PER_CHROMOSOME;
	}

	public long getBaseCount() {
		return baseCount;
	}

	void incrementBaseCount() {
		baseCount++;
	}

	public long getLineCount() {
		return lineCount;
	}

	void incrementLineCount() {
		lineCount++;
	}

	public long getSkipCount() {
		return skipCount;
	}

	void incrementSkipCount() {
		skipCount++;
	}

	public PositionCounts getForwardHistogram() {
		return forwardHistogram;
	}

	public PositionCounts getReverseHistogram() {
		return reverseHistogram;
	}

	/**
	 * true selects the histogram for the matching strand, false the one for the complementary
	 * strand.
	 */
	PositionCounts histogramFor(final boolean forward) {
		return forward ? forwardHistogram : reverseHistogram;
	}

	/**
	 * Add the counts and the histograms of the two {@code CoverageCounts}. Please note
	 * that the two {@code CoverageCounts} need to have the same size histograms.
	 *
	 * @param other
	 *        The other {@code CoverageCounts}.
	 */
	public void add(CoverageCounts other) {
		// Only this instance changes; other is read but not modified.
		baseCount += other.baseCount;
		lineCount += other.lineCount;
		skipCount += other.skipCount;
		forwardHistogram.add(other.forwardHistogram);
		reverseHistogram.add(other.reverseHistogram);
	}

	/**
	 * Subtract the counts and the histograms of the two {@code CoverageCounts}.
	 * Please note that the two {@code CoverageCounts} need to have the same size
	 * histograms.
	 *
	 * @param other
	 *        The other {@code CoverageCounts}.
	 */
	public void subtract(CoverageCounts other) {
		// This is the inverse of add: adding and then subtracting the same instance restores the
		// earlier counts.
		baseCount -= other.baseCount;
		lineCount -= other.lineCount;
		skipCount -= other.skipCount;
		forwardHistogram.subtract(other.forwardHistogram);
		reverseHistogram.subtract(other.reverseHistogram);
	}

}
