/*
 * Collects matches of reads against reference segments, sorts them by read index and hands them to
 * an iterator that builds clonotype entries. Subclasses decide in shouldAddMatch whether an
 * alignment is kept, and turn it into a match in recordMatch, which stores it through addMatch(T).
 * The calls must run in order: add matches, call buildAndSort once, then call
 * createClonotypeEntryBuilderIterator. buildAndSort nulls the buffer, so adding a match afterwards
 * hits a null reference. cleanup releases the data in either phase.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSortInput;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.Comparator;
import java.util.OptionalInt;
import java.util.Set;

/**
 *  Class for storing and sorting matches, and creating {@link ClonotypeEntryBuilder}s.
 */
abstract public class AbstractClonotypeEntryBuilders<T extends Match> implements Cleanupable {
	/**
	 * Non-null only while matches are still being collected; buildAndSort or cleanup sets it to
	 * null.
	 */
	private IoListBuffer<T> matchesBuffer = new IoListBuffer<>(new DefaultIoList<>());
	/**
	 * Null until the buffer is flushed, and null again after cleanup.
	 */
	private IoList<T> matches;

	/**
	 * Returns true only when the match was recorded; segmentMotifPos is seen by shouldAddMatch but
	 * is not passed on to recordMatch.
	 */
	public boolean addMatch(
		long readIdx,
		OptionalInt segmentMotifPos,
		SegmentType segmentType,
		int referenceIdentifier,
		PairwiseAlignmentWithMotifPos alignment
	) {
		final boolean shouldAdd = shouldAddMatch( readIdx, segmentMotifPos, segmentType, referenceIdentifier, alignment );
		if ( shouldAdd ) {
			recordMatch( readIdx, segmentType, referenceIdentifier, alignment );
			return true;
		}
		return false;
	}

	/**
	 * Check whether we really should record the given alignment.
	 */
	protected abstract boolean shouldAddMatch(
		final long readIdx,
		final OptionalInt segmentMotifPos,
		final SegmentType segmentType,
		final int referenceIdentifier,
		final PairwiseAlignmentWithMotifPos alignment
	);

	protected abstract void recordMatch(
		final long readIdx,
		final SegmentType segmentType,
		final int referenceIdentifier,
		final PairwiseAlignmentWithMotifPos alignmentWithMotifPos
	);

	/**
	 * Subclasses implement this variant for reads already paired with their reference segment.
	 */
	public abstract boolean addMatch(
		final ProcessedRead processedRead,
		final SegmentType segmentType
	);

	protected void addMatch( final T match ) {
		matchesBuffer.add( match );
	}

	public void buildAndSort( Activity activity ) throws InterruptedException {
		// Flushing first makes sure matches still held in the buffer end up in the list that gets
		// sorted.
		matchesBuffer.flush();
		matches = matchesBuffer.getList();
		matchesBuffer = null;
		final IoListSortInput.Builder<T> sortInputBuilder = IoListSortInput.begin();
		sortInputBuilder.comparator( Comparator.comparingLong( Match::getReadIdx ) );
		sortInputBuilder.activity( activity );
		// A stable sort keeps insertion order among matches with the same read index, e.g. matches
		// A then B for read 7 stay A, B.
		sortInputBuilder.mustBeStable();
		final IoListSortInput<T> sortInput = sortInputBuilder.finish();
		matches.sort( sortInput );
	}

	@Override
	public void cleanup() {
		// Cleanup before buildAndSort still flushes, so the buffered matches become a list that
		// can be released.
		if ( matchesBuffer != null ) {
			matchesBuffer.flush();
			matches = matchesBuffer.getList();
			matchesBuffer = null;
		}
		if ( matches != null ) {
			matches.cleanup();
			matches = null;
		}
	}

	public ClonotypeEntryBuilderIterator createClonotypeEntryBuilderIterator(
		ImmuneReferencesImpl references,
		Translator dnaToProteinTranslator
	) {
		// Passes null if buildAndSort has not run yet.
		return new ClonotypeEntryBuilderIterator( matches, references, dnaToProteinTranslator );
	}

	/**
	 * Bundles a read index, its alignment and the matched reference segment; the identifier and
	 * chains are read from that segment on each call.
	 */
	public static class ProcessedRead {
		private final long readIdx;
		private final PairwiseAlignmentWithMotifPos alignment;
		private final ReferenceSegmentImpl referenceSegment;

		public ProcessedRead(
			long readIdx,
			PairwiseAlignmentWithMotifPos alignment,
			ReferenceSegmentImpl referenceSegment
		) {
			this.readIdx = readIdx;
			this.referenceSegment = referenceSegment;
			this.alignment = alignment;
		}

		public long getReadIdx() {
			return readIdx;
		}

		public PairwiseAlignmentWithMotifPos getAlignment() {
			return alignment;
		}

		public int getReferenceIdentifier() {
			return referenceSegment.getIdentifier();
		}

		public Set<Chain> getChains() {
			return referenceSegment.getChains();
		}
	}
}
