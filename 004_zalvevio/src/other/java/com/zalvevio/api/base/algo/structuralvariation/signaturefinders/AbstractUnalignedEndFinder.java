/*
 * Supplies the shared match filter and settings for finders that look at unaligned read ends. A
 * match passes only when it maps to one place, meets the pairing rule and has at most maxMismatch
 * aligned mismatches against the main sequence. The main sequence is wrapped once in a circular
 * iterator for those mismatch counts. The coverage background is fixed to unique matches only, in
 * line with that single-mapping filter.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public abstract class AbstractUnalignedEndFinder extends AbstractSignatureFinder implements UnalignedEndFinder {

	protected final FrequencyDistribution unalignedSequenceLength;
	protected final BulkByteIterator main;
	protected final boolean includeBrokenPairs;
	/**
	 * Read only by preCheckMatchIsValid as the inclusive mismatch limit.
	 */
	private final int maxMismatch;
	protected final int extendWhenMismatch;
	protected final double minConsensusCoverage;
	protected final byte minQScore;

	public AbstractUnalignedEndFinder(
		final int minCoverage,
		final SymbolSource main,
		final boolean includeBrokenPairs,
		final int maxMismatch,
		final int extendWhenMismatch,
		final double minConsensusCoverage,
		final byte minQScore
	) {
		super(minCoverage);
		// Built with the main sequence's length; preCheckMatchIsValid counts mismatches against
		// this iterator.
		this.main = new CircularBulkByteIterator(main.getResidueIterator(), main.getLength());
		this.unalignedSequenceLength = new FrequencyDistribution();
		this.includeBrokenPairs = includeBrokenPairs;
		this.maxMismatch = maxMismatch;
		this.extendWhenMismatch = extendWhenMismatch;
		this.minConsensusCoverage = minConsensusCoverage;
		this.minQScore = minQScore;
	}

	@Override
	public boolean preCheckMatchIsValid(final ScatteredLocalAlignment match) {

		// True when broken pairs are allowed, or when the match carries no paired-end annotation
		// at all.
		final boolean isPaired = includeBrokenPairs || !PairedEndInfoTools.hasPairedEndAnnotation(match);

		// The conditions are joined with &&, so a match that is multi-mapped or fails the pairing
		// rule skips the mismatch count.
		return match.getMultiMatchCount() == 1
			&& isPaired
			&& match.getAlignedMismatchCount(main) <= maxMismatch;
	}

	@Override
	public boolean isTrimmed(final ScatteredLocalAlignment match) {
		return TrimTools.isTrimmed(match.getBasicSequence());
	}

	@Override
	public SignatureFinderSetImpl.CoverageBackground background() {
		return SignatureFinderSetImpl.CoverageBackground.UNIQUE_ONLY;
	}

}
